/*
 * Runs a screen that lists a playlist of audio tracks and controls playback through a bound
 * playback service, plus a bound cache service that tracks downloads. A playlist manager service
 * loads, expands or saves the playlist; it takes its input through a static hand-off slot and
 * answers with broadcasts, which PlaylistManagerReceiver adopts by syncing the playback service
 * and refreshing the RecyclerView adapter. Buttons and context-menu entries become intents started
 * against the playback service, and its state broadcasts drive the seek bar, the play/pause
 * buttons and the title line. Shuffle and repeat modes live in a shared preferences file, while
 * list position lives in the activity's own preferences. onStart binds and registers receivers,
 * and onStop saves, unbinds and unregisters, so the two must stay paired.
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context-menu listener, so button taps, row taps and long presses all end up in onClick,
 * onItemClick and onCreateItemContextMenu of this class.
 */
public class Audio180352 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one ad helper; shouldShowAds asks it with
     * the placement name "none".
     */
    private static MivorioActivity.AdHelper adController = new MivorioActivity.AdHelper();

    /**
     * Set only when applyThemeColors receives a primary color other than -1, and then painted onto
     * the music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state so the title survives
     * recreation, and compared with the no_track string to decide whether a stopped player clears
     * the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so nearly every
     * use first checks for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache connection completes. When it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created anew on each cache-service connection and cancelled and dropped in onStop, so at
     * most one sync pass is tracked at a time.
     */
    private TrackCacheSyncTask cacheCheckTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog. onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The track-info texts and scroll offset shown by dialog 2. They are written by the metadata
     * callbacks and round-tripped through the instance state bundle, so the dialog can be rebuilt
     * with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. A non-null value is saved as
     * "GettingTrackInfo" and makes onCreate treat the dialog as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running track-info loader. Cancelling progress dialog 3 or destroying the activity cancels
     * it, and each completion path clears it.
     */
    Cancelable trackInfoTask;
    /**
     * URL whose status page failed with code -1 or -3. isNewTrackInfoHtml returns false for it, so
     * later requests for that stream skip the download. It is volatile so a write from the
     * download callback is visible across threads.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Decides whether onRestart reloads or re-expands the playlist and whether onStop asks the
     * manager to save it. It is restored from the bundle or recomputed from the track resource
     * arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0. onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while needRefreshAction is true so the spinner view can be
     * swapped in and out.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it through showRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is open. The OK button and cancel clear it, and
     * onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It is replaced wholesale when the manager broadcasts a loaded
     * or expanded playlist, and may be swapped for the service's own instance when both hold the
     * same tracks.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id given to StationNameResolver when there is no share text; -1 is passed as is.
     */
    int fallbackTextResId = -1;
    /**
     * Ringtone request carried across the settings screen and the permission prompt. The type uses
     * codes 1 (ringtone), 2 (notification) and 3 (alarm), not RingtoneManager constants. -1 in
     * either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused toast, so rapid toggles replace the message instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Defaults used until applyThemeColors derives real values. Primary tints the active controls
     * and secondary the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true while connected. serviceBinding is true from the bind request until
     * onStop, so onStart and playTrackAt never bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the context-menu entries for ringtone, notification and alarm sound and their
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Gates the Share entry in the row context menu and its handler. shareMenuVisible separately
     * decides whether the toolbar share item is kept.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from track-info callbacks run on the thread
     * that created the activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Connection to the playback service. On connect it reconciles the screen's playlist with the
     * one the service already holds, then refreshes the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            // The binder carries the service through serviceReference; the result is cast to
            // AudioService.
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;
            // Now that the service is known, re-read duration, position and button state.
            updateSeekBar();
            // A service that is already paused makes the elapsed time blink, just as a Paused
            // broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinker != null)
                    blinker.start();
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this screen's playlist without
                // auto-resuming. A service playing a different non-empty list is left untouched.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    RecyclerView rv = recyclerView;
                    PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }
                // A pending refresh starts the first track once the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators read the stored modes from preferences, which take priority over the
            // playlist's own fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each connect queues a save of its cache file and starts a
     * background reconciliation of row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache service to queue a save under this screen's cache file name.
            cacheService.queueSave("Audio180352_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheCheckTask = new TrackCacheSyncTask();
            // The task reads playlist and services through this field, so it must be set before
            // execute.
            cacheCheckTask.activity = Audio180352.this;
            cacheCheckTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and drops cacheListener; cacheService itself keeps its last
            // reference.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Toggles the elapsed-time label between visible and invisible on each RepeatingTask tick. It
     * runs while paused and is stopped on Stopped, Preparing and Playing, and in onStop, each time
     * also forcing the label visible.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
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
     * Refreshes the seek bar and elapsed label from the service and reposts itself every 1000 ms
     * while the service reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                // -1 means the service has no position, so the label falls back to "0:00" rather
                // than formatting -1.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text as the title followed by the non-empty artist, album and year in
     * parentheses, joined by ", ". For example, a title "Song" with an empty artist, album "Alb"
     * and year "1999" gives "Song (Alb, 1999)", and a shareable item appends " " and its URL.
     * Without a title only the URL is used. The result is always wrapped in the listening_to
     * string, including for a null item.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistValid = artist != null && artist.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean yearValid = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three parts is non-empty, so
                // a bare title stays unbracketed.
                if (artistValid || albumValid || yearValid) {
                    title += " (";
                    if (artistValid) {
                        title += artist;
                        if (albumValid)
                            title += ", " + album;
                        if (yearValid)
                            title += ", " + year;
                    } else if (albumValid) {
                        title += album;
                        if (yearValid)
                            title += ", " + year;
                    } else if (yearValid)
                        title += year;
                    title += ")";
                }
                // The URL is appended only when the item has a title; the no-title branch below
                // already uses the URL alone.
                if (item.shouldShareUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
            } else {
                // A missing title falls back to the URL, or to "" when that is also empty.
                title = (item.url != null && item.url.length() > 0) ? item.url : "";
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Starts a full expansion of the playlist from the track resource arrays. An
     * automatic-expanding shell with the same key, the stored modes and this class name is handed
     * to the manager, then an EXPAND intent carrying the array ids follows. The answer comes back
     * as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180352_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180352/playlist_555936_531164_180352";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The shell travels through a static slot, and it is set before startService so the
        // manager finds it when it handles the intent.
        Audio180352_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180352_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180352_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180352_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180352_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180352_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner, or defers it if the menu is not built yet; PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillisecs.
     * Callers pass one day, or 0 when track-info dialog state was restored. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.action.LOAD", null, this, Audio180352_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180352_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Binds the current playlist to the RecyclerView, creating the adapter once and then only
     * swapping its playlist. It restores the scroll position saved by saveListPosition and, if a
     * refresh is pending, may start the first track.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180352));
            } else {
                RecyclerView rv = recyclerView;
                PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Uses the activity's private preferences, the same store saveListPosition writes
            // "listIndex" to; the shared mode preferences are a separate file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Starts track 0 when the service is stopped, or when it is paused on a different
                // list. A service that is playing, or paused on this list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Plays the track at index. It sets the playlist's current index, then needs both an adapter
     * item at that index and a connected service before it hands the playlist to the service and
     * starts it with a play intent carrying the index. With no adapter item or no service, only
     * the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio180352.this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Clearing the cached title view makes the next updateSeekBar call setTrackTitle with
            // the service's now-playing text.
            trackTitleView = null;
            // When not yet bound, it binds with the same play intent and lets onServiceConnected
            // refresh the controls; otherwise it refreshes them directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Moves the service's current track to the new playlist when it plays the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // The index mapping runs only when the service holds a playlist other than the
                // current one. If that playlist also has different tracks from newPlaylist, the
                // method returns without touching the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is used when it still points at the item being
                    // played. Otherwise the item is looked up in newPlaylist, first as an item and
                    // then by URL. For example, if the service plays a track that now sits at row
                    // 4 of newPlaylist, index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // A lookup that finds nothing (-1) leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Carries the service's playback state onto the new list so row rendering and
                // saveListPosition reflect it.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up holding newPlaylist, including when it had no playlist
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity preferences used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. Enum valueOf
     * throws IllegalArgumentException for an unknown name and never returns null, so the fallback
     * chain below only runs when no preferences object was obtained.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF. The playlist and service
     * values are consulted only when no preferences object was obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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
     * Stores the first fully visible row, with -1 (no fully visible row) stored as 0, and, when
     * there is a playlist, its player state name and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * Asks the manager to write the current playlist to the JSON file. Like expansion, the list is
     * passed through the static slot before the intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.action.SAVE", null, this, Audio180352_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180352_playlist.json");
        Audio180352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when a service is connected and its playlist has the same tracks as this screen's,
     * as judged by isSamePlaylist. Seeking, prev/next routing, the pause button and every
     * AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThis = playlist.isSamePlaylist(servicePlaylist);
        }
        return playingThis;
    }

    /**
     * Below Android M (API 23) there is no runtime check for writing system settings, so the
     * answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean writeGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            writeGranted = Settings.System.canWrite(this);
        return writeGranted;
    }

    /**
     * Counts a missing TelephonyManager as a phone, and only PHONE_TYPE_NONE as no phone. The
     * result hides the ringtone context entry and refuses ringtone requests on phone-less devices.
     */
    private boolean hasPhoneService() {
        boolean phonePresent = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            phonePresent = true;
        else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
                phonePresent = true;
        }
        return phonePresent;
    }

    /**
     * First step of the ringtone chain when system settings are not writable. It stores the
     * request and asks for confirmation. OK opens the system settings screen with request code 50,
     * which onActivityResult handles; negative or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen needs a package: URI naming the package whose
                        // permission is being managed.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // showConfirmDialog routes both buttons here, so the negative and default
                    // cases discard the request.
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the ringtone chain: storage permission. Without it the code either explains
     * first or prompts directly. The request code is the type code 1, 2 or 3, which
     * onRequestPermissionsResult maps back. With the permission already granted, it sets the sound
     * at once and clears the pending request.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Check if the app has the WRITE_EXTERNAL_STORAGE permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still holds the 1, 2 or 3 stored on entry,
                                // so the permission result is routed to the right sound type.
                                ActivityCompat.requestPermissions(Audio180352.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Storage permission has been granted.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type, not a 1, 2, 3 code, to its display name for error toasts. Any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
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
     * Final step of the ringtone chain. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream and, for ringtones only,
     * that the device has phone service. Then it asks SetRingtoneService to install the item from
     * the playlist's folder. Each failed check shows its own toast.
     */
    private void setRingtone(int selection, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                // An out-of-range index leaves selectedItem null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(selection))
                    selectedItem = playlist.getItem(selection);
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
     * -1 keeps the current background; any other value colors the controls bar. The accent color
     * then becomes the primary tint through the one-argument overload.
     */
    @Override
    protected final void applyThemeColors(int priColor, int accentColor) {
        if (priColor != -1) {
            controlsBackgroundColor = priColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(accentColor);
    }

    /**
     * Works out the primary tint, taken from the toolbar theme's text color when -1 is given, and
     * the inactive secondary tint. It applies primary to play, pause, prev, next, the title and
     * both time labels, and secondary to the shuffle and repeat indicators. The indicator methods
     * later re-tint an active indicator with primary.
     */
    private void applyThemeColors(int priColor) {
        int toolbarThemeRes;
        if (priColor == -1) {
            toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            primaryColor = priColor;
        }
        // Secondary starts as primary and only becomes the theme's inactive color when a toolbar
        // theme attribute exists (a non-zero resource id).
        secondaryColor = primaryColor;
        toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * The views are found lazily and cached. onStop clears trackTitleView and seekBar so they are
     * looked up again later.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view is missing, so the value saved in the bundle
     * matches the requested title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Re-finds the seek bar and enables it only while the service plays this playlist. When the
     * service is prepared, max is the duration and progress the position, with -1 values shown as
     * "0:00", and the progress loop starts if playing. It attaches the drag listener and syncs
     * play/pause visibility. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when the view cache was cleared,
                    // as after onStop or playTrackAt, so it does not overwrite a title set by
                    // broadcasts.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the one-second refresh loop in progressUpdater; it stops rescheduling
                    // itself once the service stops playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by code passes fromUser == false.
                        // Seeking goes to the service only while it plays this list, while the
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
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
                // Shows the button that matches the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when isPlaying is true and the
     * service plays this playlist. For example, a service playing another screen's list still
     * shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
     * SHUFFLE tints the icon with the active primary color and keeps whatever drawable it has.
     * SEQUENTIAL and any other mode reset the shuffle drawable and tint it with the inactive
     * secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS tint with primary,
     * while OFF and other values restore the plain drawable in secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the
     * indicator, persists PLAYLIST_MODE and shows message if it is non-empty. Menu choices pass
     * null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // After this playlist has been shuffled, the service's list is reshuffled only if
                // its order differs, so when both already share one order, as with the same
                // instance, it is not shuffled a second time. With no playlist on this screen, the
                // service list is always shuffled.
                boolean samePlaylist = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!samePlaylist)
                    servicePlaylist.shuffle();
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
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator, persists
     * REPEAT_MODE and shows message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The toast is created once with empty text and reused; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False for a null URL or for the URL remembered as failing, which makes dialog 3 skip the
     * status download for that stream.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(lastBadTrackInfoHtml);
    }

    /**
     * Removes the spinner action view and drops any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Swaps the refresh item for a progress view if the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Both the OK and Cancel buttons call onOk, which tells them apart by the which argument.
     * Dismissing by back or outside touch calls onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Lower-cases a constant and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches control-bar taps by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Hands this screen's playlist to the service, then plays its current index, or
                // index 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio180352.this, audioService.getClass());
                        audioIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        audioIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                        startService(audioIntent);
                        buildEventName();
                        getString(R.string.Audio180352_activity_title);
                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180352");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio180352.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio180352.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Routed to the service only while it plays this list. Otherwise the local
                // playlist steps back and the rows are redrawn so the highlight moves without
                // starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio180352.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Same routing as previous; the local advance is tagged MANUAL.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio180352.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE. Any stored mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // each with a toast.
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
                    }
                    break;
            }
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the
     * track index, and onContextItemSelected decodes both. Nothing is added for an invalid index,
     * and the track-info entry (group 6) needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setRingtone.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other row tap plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getString(R.string.Audio180352_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180352");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180352_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared static ad helper with the placement name "none".
        return adController.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu, either pins the share item with its icon or removes it, and keeps
     * the refresh item only when the playlist can be refreshed. A spinner request made before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // Holding refreshMenuItem lets showRefreshAction and hideRefreshAction swap its action
        // view later; a null value routes future requests to the deferred flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks on, and unknown repeat values fall to OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices. Repeat entries count as handled only when a playlist exists. Shuffle
     * entries leave itemHandled false, so those items are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // Scrolls to the current row; the adapter helper is told whether the service is
                // playing this list.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio180352.this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            // Share text prefers the service's now-playing text when it is prepared and not the
            // no_track placeholder, plus the item URL when it is shareable. It falls back to
            // describing this playlist's current item, and then to a station-name line.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNameResolver.resolve(this, fallbackTextResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            }
            // Saves the scroll position first so refreshList can restore it once PLAYLIST_EXPANDED
            // brings the new list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio180352_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180352");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                itemHandled = true;
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles context-menu picks: the item id is the track index and the group id selects the
     * action. Unknown groups return the superclass result directly, and every known group reports
     * handled even when its guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled;
        int position = item.getItemId();
        // An item id of -1 carries no track index, so the choice goes to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 use the type codes 1, 2 and 3. Settings permission is requested
                // first if missing; otherwise the chain goes straight to the storage check.
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the selected row through a plain-text ACTION_SEND chooser, falling back
                // to the station-name line when the description is empty.
                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = describeTrack(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNameResolver.resolve(this, fallbackTextResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Only records the item and shows progress dialog 3; the load itself starts in
                // onPrepareDialog for that dialog.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // A bound cache service downloads directly. Otherwise an AudioCacheService intent
                // with AUTOPLAY true does the same job. Live streams and non-downloadable items
                // are skipped.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getString(R.string.Audio180352_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180352");
                        }
                    }
                    break;
                // Same as the download-and-play action but with autoplay false.
                case 12:
                    // Download without playing
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:
                    // Stop downloading
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.url);
                    }
                    break;
                // Both groups play the row, like a row tap.
                case 14:
                case 15:
                    // Play
                    playTrackAt(position);
                    buildEventName();
                    getString(R.string.Audio180352_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180352");
                    break;
                // Pauses only when the row is the current track of the list the service is
                // playing; other rows are ignored.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio180352.this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio180352.this, audioService.getClass()));
                    }
                    break;
                // For the current track of the playing list it seeks the service to 0 and, if the
                // cache is bound, resets the stored progress. For other rows it resets only the
                // stored progress. Rows are redrawn only when something changed.
                case 18:
                    // Rewind
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file for the row, through the bound service or a DELETE
                // intent.
                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            itemHandled = true;
        } else {
            itemHandled = super.onContextItemSelected(item);
        }
        return itemHandled;
    }

    /**
     * Sets up the screen. It inflates the controls stub, wires the buttons, prepares the
     * RecyclerView and restores track-info and menu state. It then starts a playlist load
     * (expandable playlists) or builds the static playlist directly, unless the manager is already
     * busy. Finally it sets the volume stream, the ad banner, the display rotation and the theme
     * tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180352_activity_title);
        boolean showingTrackInfoDialog = false;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared on the inflated layout's root instead of giving it the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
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
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // The dialog counts as showing if track info was open or still loading when the
            // activity was saved.
            showingTrackInfoDialog = showingTrackInfo;
            if (pendingTrackInfoItem != null)
                showingTrackInfoDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any pending auto-start from a previous instance is discarded.
        refreshPending = false;
        // Start the playlist manager service if it is not already running.
        if (!Audio180352_PlaylistManager.isLoadingOrExpanding(this)) {
            // Recomputed from the track type and file arrays each time the manager is idle.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180352_track_types, R.array.Audio180352_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs;
                // 0 is passed when track-info state was restored; otherwise a saved playlist up to
                // one day old is accepted.
                if (showingTrackInfo || showingTrackInfoDialog) {
                    maxAgeMillisecs = 0;
                } else {
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Playlist is not expandable, so populate the list adapter with the original track titles and descriptions.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as in expandPlaylist.
                expander.key = "Audio180352/playlist_555936_531164_180352";
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio180352_track_files, R.array.Audio180352_track_titles, R.array.Audio180352_track_descriptions, R.array.Audio180352_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                // The built list is shown at once; no manager broadcast follows on this path.
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // When the manager is busy, its broadcast will deliver the playlist. On a fresh start
            // the flags are computed here; on recreation the bundle values are kept.
            if (savedInstanceState == null) {
                // First startup of the activity, but the service is already running.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180352_track_types, R.array.Audio180352_track_files);
            }
            // Shows the spinner, or defers it until the menu exists, while an expansion is in
            // progress.
            if (Audio180352_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // The one-argument overload with -1 takes the primary tint from the toolbar theme's text
        // color.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback service if not bound or binding, and binds the cache service on every
     * start. Each receiver is registered only when null, and onStop nulls them, which keeps
     * registrations paired. Broadcasts that arrive before the playback service connects are
     * ignored because isPlayingThisPlaylist is false without it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, Audio180352.this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound unconditionally here and unbound unconditionally in onStop, so the two calls must
        // stay balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Code 50 is the return from the write-settings screen. With the permission now granted, a
     * pending request continues to the storage step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean writeSettingsGranted = canWriteSettings();
            if (writeSettingsGranted) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone type codes used when prompting for storage. A
     * cancelled prompt gives an empty array, which sets nothing. The pending request is cleared
     * after every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result array may be empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result array may be empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result array may be empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause ensures the scroll row and player state are stored before the activity
        // can be stopped or killed.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For expandable playlists, picks up work the manager finished while the screen was stopped:
     * an EXPANDED status starts expandPlaylist again and a SAVED status reloads the file with a
     * one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Handle changes that may have occurred to the playlist while the app was stopped.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180352_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. It also drops cached views
     * so the next updateSeekBar finds them again and reloads the title, stops the blink with the
     * time left visible, and removes the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio180352_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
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
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info load and clears the pending item, so a callback arriving later
        // finds no task reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For dialog 2, fills the track-info view while it is showing. The title falls back to a
     * no-title string, and artist, album, year, status and description each hide their heading,
     * line and text when empty. For dialog 3, starts the info load for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView metadataTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (metadataTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        metadataTitle.setText(trackInfoTitle);
                    else
                        metadataTitle.setText(getString(R.string.track_has_no_title));
                }
                View metadataHeading = trackInfoView.findViewById(R.id.artist_heading);
                View metadataDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView metadataText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (metadataHeading != null)
                        metadataHeading.setVisibility(View.VISIBLE);
                    if (metadataDivider != null)
                        metadataDivider.setVisibility(View.VISIBLE);
                    if (metadataText != null) {
                        metadataText.setText(trackInfoArtist);
                        metadataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataHeading != null)
                        metadataHeading.setVisibility(View.GONE);
                    if (metadataDivider != null)
                        metadataDivider.setVisibility(View.GONE);
                    if (metadataText != null)
                        metadataText.setVisibility(View.GONE);
                }
                metadataHeading = trackInfoView.findViewById(R.id.album_heading);
                metadataDivider = trackInfoView.findViewById(R.id.album_line);
                metadataText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (metadataHeading != null)
                        metadataHeading.setVisibility(View.VISIBLE);
                    if (metadataDivider != null)
                        metadataDivider.setVisibility(View.VISIBLE);
                    if (metadataText != null) {
                        metadataText.setText(trackInfoAlbum);
                        metadataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataHeading != null)
                        metadataHeading.setVisibility(View.GONE);
                    if (metadataDivider != null)
                        metadataDivider.setVisibility(View.GONE);
                    if (metadataText != null)
                        metadataText.setVisibility(View.GONE);
                }
                metadataHeading = trackInfoView.findViewById(R.id.year_heading);
                metadataDivider = trackInfoView.findViewById(R.id.year_line);
                metadataText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (metadataHeading != null)
                        metadataHeading.setVisibility(View.VISIBLE);
                    if (metadataDivider != null)
                        metadataDivider.setVisibility(View.VISIBLE);
                    if (metadataText != null) {
                        metadataText.setText(trackInfoYear);
                        metadataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataHeading != null)
                        metadataHeading.setVisibility(View.GONE);
                    if (metadataDivider != null)
                        metadataDivider.setVisibility(View.GONE);
                    if (metadataText != null)
                        metadataText.setVisibility(View.GONE);
                }
                metadataHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                metadataDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                metadataText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (metadataHeading != null)
                        metadataHeading.setVisibility(View.VISIBLE);
                    if (metadataDivider != null)
                        metadataDivider.setVisibility(View.VISIBLE);
                    if (metadataText != null) {
                        metadataText.setText(trackInfoShoutcast);
                        metadataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataHeading != null)
                        metadataHeading.setVisibility(View.GONE);
                    if (metadataDivider != null)
                        metadataDivider.setVisibility(View.GONE);
                    if (metadataText != null)
                        metadataText.setVisibility(View.GONE);
                }
                metadataHeading = trackInfoView.findViewById(R.id.description_heading);
                metadataDivider = trackInfoView.findViewById(R.id.description_line);
                metadataText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (metadataHeading != null)
                        metadataHeading.setVisibility(View.VISIBLE);
                    if (metadataDivider != null)
                        metadataDivider.setVisibility(View.VISIBLE);
                    if (metadataText != null) {
                        metadataText.setText(trackInfoDescription);
                        metadataText.setVisibility(View.VISIBLE);
                        // Restoring the saved scroll offset is posted so it runs after the
                        // description text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (metadataHeading != null)
                        metadataHeading.setVisibility(View.GONE);
                    if (metadataDivider != null)
                        metadataDivider.setVisibility(View.GONE);
                    if (metadataText != null)
                        metadataText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Three load paths each end by removing dialog 3 and showing dialog 2, or by a toast:
            // a live-stream status fetch, skipped for the remembered bad URL, an asset read and a
            // remote metadata fetch.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL already known to fail goes straight to an empty result without
                    // downloading.
                    boolean b = isNewTrackInfoHtml(item.url);
                    if (b) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            // An unreadable status page (codes -1 and -3) is not asked again.
                            @Override
                            public void onError(String url, int code) {
                                if (code == -1 || code == -3)
                                    lastBadTrackInfoHtml = url;
                                showTrackInfo(item, TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else
                        showTrackInfo(item, TrackMetadata2.empty());
                } else {
                    this.pendingTrackInfoItem = item;
                    // The completion posts its work to the handler, so dialog changes run on the
                    // activity's thread. A null result falls back to the item's own title, artist,
                    // album and year.
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = info != null ? info.title : item.title;
                                        trackInfoArtist = info != null ? info.artist : item.artist;
                                        trackInfoAlbum = info != null ? info.album : item.album;
                                        trackInfoYear = info != null ? info.year : item.year;
                                        // Non-stream tracks show no status block.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetName;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "audio" and url "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + uri;
                            } else {
                                assetName = uri;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the error toast below.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                            task.execute(assetFd);
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio180352.this, getString(R.string.error_error_getting_track_info, item.title), Toast.LENGTH_LONG).show();
                                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (Asset)");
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
                // With no item to describe, the progress dialog is closed and an error toast names
                // "this track".
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio180352.this, getString(R.string.error_error_getting_track_info, getString(R.string.this_track)), Toast.LENGTH_LONG).show();
                        }
                    });
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Ends a live-stream lookup. It clears the task and pending item, then on the handler thread
     * replaces dialog 3 with dialog 2. Artist, album and year are blanked, and without metadata
     * only the item title is shown with an empty status block.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // metadata is compared by reference with TrackMetadata2.empty(). Without
                    // metadata only the item title is shown.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the title becomes the item title, two line separators
                        // and the song title, e.g. "Title\n\nSong" on a "\n" system.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each joined by the line separator.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate)
                        ;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the URL was marked as failing by
                    // onError.
                    if (isNewTrackInfoHtml(item.url))
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
    }

    /**
     * Dialog 2 is the track-info view; OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog. The loaders call removeDialog(3), so each request builds a
     * fresh one and reaches onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create()
                ;
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running load and forgets the item
                        // so no result reopens the info dialog; with no task running, the dialog
                        // is left to dismiss normally.
                        if (trackInfoTask != null) {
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
     * The pending item is stored only when non-null, since onCreate treats its presence as a
     * loading dialog. The scroll offset is read from the live dialog view only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that brings the cache service's records in line with the files on storage
     * and the player. Cached entries whose file is missing are unmarked, queued downloads are
     * resumed, stale playing or streaming marks are stopped, and the current track is marked. It
     * reads the activity's fields through the activity reference, and onPostExecute redraws the
     * rows if anything changed.
     */
    final class TrackCacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio180352 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage readability gates the file-exists check, and writability gates resuming
                // queued downloads.
                boolean loadAllowed = NetworkUtils.isStorageReadable();
                boolean cacheAllowed = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used so no row counts
                    // as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                if (cacheItem.cached) {
                                    // A cached entry whose file cannot be confirmed, because
                                    // storage is unreadable, the id is empty or the file is gone,
                                    // is marked not cached.
                                    boolean fileExists = (loadAllowed && activity.cacheService != null && id != null && id.length() > 0 && new File(activity.cacheService.getPath(id)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setCached(id, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (cacheAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrentItem)) {
                                    // A playing or streaming mark on any row that is not the
                                    // current track of this list is reset to STOPPED.
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, and
                            // PAUSED while paused; a stopped player leaves its mark unchanged.
                            if (playingThis && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached-file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.url;
                            if (activity.cacheService.contains(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                if (cacheItem.cached) {
                                    boolean fileExists = (loadAllowed && activity.cacheService != null && id != null && id.length() > 0 && new File(activity.cacheService.getPath(id)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setCached(id, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, as after onStop, skips the redraw.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThis = isPlayingThisPlaylist();
            if (playingThis) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // Updates the state of the buttons and the title bar
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar and label, shows play, ends the blink and clears
                        // a title other than the no_track placeholder.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        // Preparing takes the new title from the service and shows pause early,
                        // resetting the bar and label to zero.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Playing refreshes the bar from the service, which also restarts the
                        // one-second progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so the row icons match the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position broadcast is applied only once the seek bar has been found.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While stopped, any other
                    // current title is replaced by an empty one instead of the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line with the service's message.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playlist manager results: adopts loaded or expanded playlists, starts an expansion
     * when no saved list could be loaded, and hides the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as following this
                // screen if it has no list or the same tracks as the old one.
                boolean validQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list comes from the manager's static slot; the stored modes overwrite
                // whatever the saved list carried.
                Playlist newPlaylist = Audio180352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so the service's current track is carried onto the
                    // new list before rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager.
                    savePlaylist();
                    if (validQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // A service already paused on this list restarts the elapsed-time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without saving, because the expand intent
                // already asked the manager to save.
                boolean validQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio180352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (validQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist was delivered.
                hideRefreshAction();
            } else if ("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING is acted on,
                    // by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

}
