/*
 * Runs one audio playlist screen: it gets a playlist by loading, expanding or building it from
 * track resources, shows it in a RecyclerView, and sends play, pause, stop, seek and skip requests
 * to a bound AudioService as start intents. The service answers through broadcasts that
 * AudioServiceReceiver turns into changes to the buttons, seek bar, title and blinking time, while
 * PlaylistManagerReceiver installs lists produced by Audio180365_PlaylistManager and reconciles
 * them with what the service is playing. Both services are bound and three receivers registered in
 * onStart, then released in onStop; the fields playlist, audioService and cacheService are shared
 * by these paths and may be null at any point. When the cache service connects, CacheSyncTask
 * aligns each row's cache state with storage and with the player. Context menus, permission
 * prompts and managed dialogs route single tracks to SetRingtoneService, to sharing, to downloads
 * and to a track-info view.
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

public class Audio180365 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Handed to cacheService.queueSave each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio180365_cache.dat";
    /**
     * One file name serves the LOAD, EXPAND and SAVE requests sent to Audio180365_PlaylistManager,
     * so all three requests name the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio180365_playlist.json";
    /**
     * Keys in this activity's own getPreferences file. LIST_INDEX_KEY holds the first fully
     * visible row, which refreshTrackList scrolls back to. The other two hold the playlist's
     * player state and current index, and savePlaybackPosition writes all three together.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Context menu groups; the first three are also used as permission request codes.
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    /**
     * From here down the ids act only as menu groups: onContextItemSelected switches on the group
     * id and reads the track's row from the item id.
     */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_TRACK = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE = 19;

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdHelper modeHelper = new MivorioActivity.AdHelper();

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * Set up in onCreate with a fixed size and a vertical LinearLayoutManager. Its adapter is
     * created lazily by refreshTrackList and is cast to PlaylistAdapter elsewhere.
     */
    protected RecyclerView trackRecyclerView;

    /**
     * Used to find the first fully visible row when saving, to scroll back to it in
     * refreshTrackList, and by PlaylistAdapter.scrollToCurrentTrack.
     */
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the playlist can be expanded; onCreateOptionsMenu removes the refresh item when it
     * is false. It survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Non-null only while the options menu holds a refresh item, so the spinner methods can tell
     * whether the menu exists yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu was built, and onCreateOptionsMenu starts the
     * spinner then. It is saved and restored, so a rotation during a refresh keeps the spinner.
     */
    private boolean refreshActionPending;

    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService between onStart
     * and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the player's broadcasts from onStart to onStop; it acts only while the service
     * holds this screen's playlist.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cached lookup of the title view. playTrack and onStop set it to null on purpose:
     * updateSeekBar rewrites the title only while this is null, and the next setTrackTitle looks
     * the view up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Comparing it with the
     * no_track string decides whether a stop blanks the title, and onCreate restores it from the
     * saved state.
     */
    private String statusText;
    /**
     * Feature switches for the context menu and the setAsSound path. With these initial values
     * onCreateItemContextMenu adds only the track-info and share entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Initial tints. applyThemeColors, which onCreate calls with -1, replaces both from the
     * toolbar theme. The active tint marks an enabled mode and the inactive tint a disabled one.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Kept from the last applyThemeColors call that passed a controls colour other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Looked up lazily; once both are found, updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list shown on screen. It may be a different object from the service's playlist;
     * isSamePlaylist decides whether the two describe the same list, and onServiceConnected makes
     * them one object when they do.
     */
    private Playlist playlist;
    /**
     * Looked up again by updateSeekBar and resetSeekBar, and nulled in onStop.
     */
    private SeekBar seekBar;
    /**
     * Single reused toast; see showToast.
     */
    private Toast toast = null;
    /**
     * Passed to StationNameResolver when a share has no track text; it starts at -1.
     */
    int stationId = -1;

    /**
     * When true, the first track starts as soon as both playlist and service are ready, through
     * onServiceConnected or refreshTrackList, whichever comes first. Both clear it, and onCreate
     * resets it to false.
     */
    private boolean pendingListRefresh;
    /**
     * Whether the track resources must be expanded by Audio180365_PlaylistManager. It chooses
     * between loading and a direct build in onCreate, and it gates saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation sampled once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Created with the activity on the main thread, so runnables that task callbacks post through
     * it run on the main thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    private boolean blinkOn = false;
    /**
     * Each run flips the current-time view between visible and invisible, so the time blinks while
     * playback is paused. stopBlinking and onStop stop the task and force the view visible,
     * because it may stop in the hidden phase.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Nothing blinks until setCurrentTimeText has looked up the time view.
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
     * serviceBound turns true in onServiceConnected and false on disconnect or unbind.
     * serviceStarting marks a bind already in flight, so onStart does not issue a second one;
     * onStop clears it only if the bind had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Binds the player service. The binder must be a ServiceBinder whose serviceReference yields
     * the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The seek bar, times and buttons are refreshed first, now that position and duration
            // can be read.
            updateSeekBar();

            // If the service was already paused before this screen bound, the time starts blinking
            // at once, just as a Paused broadcast would have made it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three outcomes. A service with no playlist or an empty one takes this screen's list.
            // A service already holding the same list has its instance adopted here. A service
            // holding another list is left alone, and this screen keeps its own list.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if ((pl == null) || (pl.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(pl)) {
                    // Adopting the service's instance leaves one shared object, so the adapter
                    // draws the same current index and shuffle order that the service moves.
                    playlist = pl;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    PlaylistAdapter pla = (PlaylistAdapter)
                            trackRecyclerView.getAdapter();
                    if (pla != null) {
                        pla.setPlaylist(pl);
                    }
                }
                // A start that was waiting for the service runs now, from track 0.
                if (pendingListRefresh) {
                    playTrack(0);
                    pendingListRefresh = false;
                }
            }
            // The indicators follow the saved preferences, not the playlist's own fields.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set when the cache service connects. cacheService is read by CacheSyncTask and by the
     * download, cancel, reset and delete menu actions.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Each connection asks the cache service to queue a save to CACHE_FILENAME.
            cacheService.queueSave(CACHE_FILENAME);
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            // The task reads everything through this field, so it must be set before execute.
            cacheSyncTask.activity = Audio180365.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private CacheListener cacheLoader;

    /**
     * One task per cache connection; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshes the seek bar and the time text once a second. It reposts itself only while the
     * service reports playing, so a pause or stop ends the chain; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // audioService can be null here if it was killed by the system.
            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    // A position of -1 is treated as unknown, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A titled item gives its title, followed by the non-empty
     * parts among artist, album and year in brackets, and then the URL when shouldShareUrl allows.
     * An untitled item gives only its URL. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String t = item.title != null ? item.title : "";
            if (t.length() > 0) {
                String artist = item.artist != null ? item.artist : "";
                String album = item.album != null ? item.album : "";
                String year = item.year != null ? item.year : "";
                boolean artistNotEmpty = artist.length() > 0;
                boolean albumNotEmpty = album.length() > 0;
                boolean yearNotEmpty = year.length() > 0;
                // Example: title "Song", artist "A", empty album and year "1999" give "Song (A,
                // 1999)"; with only an album "B" the text is "Song (B)".
                if (artistNotEmpty || albumNotEmpty || yearNotEmpty) {
                    result = t + " (";
                    if (artistNotEmpty) {
                        result += artist;
                        if (albumNotEmpty) {
                            result += ", " + album;
                        }
                        if (yearNotEmpty) {
                            result += ", " + year;
                        }
                    } else if (albumNotEmpty) {
                        result += album;
                        if (yearNotEmpty) {
                            result += ", " + year;
                        }
                    } else if (yearNotEmpty) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = t;
                }
                if (item.shouldShareUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            } else {
                // An untitled item without a URL leaves the text empty, as a null item does.
                if (item.url != null && item.url.length() > 0) {
                    result += item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Sends a LOAD request with the playlist file name and maxAgeMillis as extras. onCreate passes
     * a day, or 0 while track info is being restored, and onRestart passes a day.
     * PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.action.LOAD", null,
                this, Audio180365_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. Metadata that is null, or is the object
     * TrackMetadata2.empty() returns, gives just the item title and an empty trackInfoShoutcast,
     * which hides that section. Otherwise the song title goes two line separators below the item
     * title, and trackInfoShoutcast gets five lines: online or offline status, listeners, peak,
     * maximum and bitrate.
     */
    private void fillShoutcastInfo(AudioItem item, TrackMetadata2 metadata) {
        // This is a reference comparison, so only the object returned by empty() is excluded this
        // way.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String e = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + e + e + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + e + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + e + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + e + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + e + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so that onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for the live-stream lookup. Task and item are cleared at once, so the
     * progress dialog's cancel listener has nothing left to cancel. The swap of dialogs is posted
     * to the main thread.
     */
    private void showShoutcastInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the dialog rather than dismissing it makes onCreateDialog build a
                    // fresh progress dialog next time.
                    removeDialog(DIALOG_ID_GET_INFO);
                    fillShoutcastInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    // The analytics label depends on whether this URL is the one whose status page
                    // last came back unreadable.
                    if (isNewTrackInfoHtml(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False when the cache service is not bound or the URL is empty; otherwise it checks for the
     * file at the path the cache service gives for the URL. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the service's place. If
     * the service holds a different list, the new one is not given to it. If the service holds the
     * same list in another form, the track it is on is found in the new list, first by item and
     * then by URL, and becomes the new current index; the player state is copied over. Example:
     * the service is on item X at index 4, X sits at index 6 in the new list, so index 6 becomes
     * current.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // A service with no playlist simply takes the new one.
            if (current != null) {
                Playlist.beginComparison();
                // The receiver passes the field playlist itself, already set to the new list, so
                // this test asks whether the service already holds an equal list. If it does, the
                // index mapping is skipped.
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        // The service holds a different list, so it is left untouched.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is used only if its item is the track the service
                    // reports as current.
                    if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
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
                    // A track that is not found leaves index -1, and the new list keeps its own
                    // current index.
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
     * Stops the blink and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Adds entries for the long-pressed row. Each entry uses its action as the group id and the
     * row as the item id, which is how onContextItemSelected gets both back. An invalid row gives
     * an empty menu; a row with no item gets a generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(MENU_TRACK_INFO, position, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A ringtone is offered only on devices that have a phone radio.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(MENU_RINGTONE, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(MENU_ALARM_SOUND, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_SHARE, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180365_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return modeHelper.isEnabled(this, "none");
    }

    /**
     * Returns "audio_event": "Audio" lower-cased, plus the suffix.
     */
    private static String logPlayEvent() {
        String sc = "Audio";
        return sc.toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other row starts playing and is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            logPlayEvent();
            getString(R.string.Audio180365_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180365");
        }
    }

    /**
     * True when the service is known and holds a playlist that isSamePlaylist this one. It says
     * nothing about whether audio is sounding: a paused or stopped service still counts.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Mirrors the player's broadcasts into the controls. A broadcast is ignored unless the service
     * holds this screen's playlist, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {

                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown name, so the sender must put a
                    // PlaybackState name in the STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing shows the pause button and resets the time to 0:00 until
                        // Playing brings the real duration.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar sets the maximum and the total time and restarts the
                        // once-a-second updater.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // A stop clears the title unless it already reads no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after each state change so that each row's play state
                    // follows the service.
                    RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A broadcast without the extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text shows no_track. A stopped service blanks the text
                    // instead, unless the title already reads no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; TRACK_CHANGED is received but changes
                    // nothing here. An error without a message keeps the current title.
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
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
     * Installs playlists produced by Audio180365_PlaylistManager. LOADED and EXPANDED both adopt
     * the manager's current playlist with the saved repeat and shuffle modes, reconcile it with
     * the service and redraw; LOADED also saves it back, and EXPANDED ends the refresh spinner.
     * NOT_LOADED falls back to expanding from resources, and an ERROR that carries ERROR_EXPANDING
     * ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean s = true;
                // s is decided before playlist is replaced below: the service may take the loaded
                // list only if it is bound and holds either no playlist or one that isSamePlaylist the
                // old list. Checking after the replacement would compare against the new list.
                // When audioService is null, s is false, so the later setPlaylist call never runs
                // on a null service.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    s = false;
                }
                // The saved preferences override the modes stored with the list.
                Playlist.RepeatMode saved = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                // A null playlist from the manager leaves everything as it was.
                Playlist p = Audio180365_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = saved;
                    playlist.shuffleMode = shuffle;
                    // The list is reconciled with the service before drawing, so the adapter shows
                    // the service's current track.
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Writes the loaded list back through the manager, publishing it as the
                    // manager's current playlist first.
                    savePlaylist();

                    // The service gets the new list when it held none or held the old one.
                    if (s) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();

                    // If the service is paused on this list, the time starts blinking.
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as for PLAYLIST_LOADED: the decision is made against the old list
                // before that list is replaced.
                boolean s = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    s = false;
                }
                Playlist.RepeatMode saved = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist p = Audio180365_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = saved;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    if (s) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the spinner stops on every
                // EXPANDED broadcast.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; PLAYLIST_SAVED is received but ignored.
                String s = intent.getStringExtra(
                        "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define; only
                    // ERROR_EXPANDING leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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
     * -1 means no colour was given. A controls colour other than -1 paints the music_controls bar;
     * the title-bar colour goes on to the private overload, which tints the buttons and texts.
     */
    @Override
    protected final void applyThemeColors(int controlsColor, int titleBarColor) {
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(titleBarColor);
    }

    /**
     * Works out the active and inactive tints. With -1, the active tint is the text colour of the
     * context themed by the toolbar_theme attribute, when that attribute resolves. The inactive
     * tint comes from ThemeUtils.getInactiveColor in the same theme. Controls and times take the
     * active tint, and shuffle and repeat start inactive until their indicators are redrawn.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            activeColor = themeColor;
        }

        // When no toolbar theme resolves, both tints stay equal.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. An empty expander playlist
     * carrying the saved modes is published through setCurrentPlaylist before the EXPAND intent is
     * sent, and the intent names the four resource arrays, the file name and SAVE_AFTER_EXPANDING.
     * The spinner runs until PlaylistManagerReceiver sees EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio180365_PlaylistManager.class);
        // Same key as the direct build in onCreate, so both paths use one key.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio180365/playlist_555936_531164_180365";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Audio180365_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180365_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180365_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180365_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180365_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The receiver's EXPANDED branch has no save of its own; saving is requested through this
        // extra instead.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. It builds the adapter once and later only swaps its playlist,
     * then scrolls to the row stored under LIST_INDEX_KEY, 0 if none. If a start is pending and
     * the service is known, track 0 plays when the service is stopped, or when it is paused on
     * another list.
     */
    private void refreshTrackList() {
        if (trackRecyclerView != null) {
            if (trackRecyclerView.getAdapter() == null) {
                trackRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio180365));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingListRefresh && playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service is always started, while a paused
                // one is started only when it holds a different list. Example: a service paused on
                // this same list starts nothing, but the pending flag is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
                pendingListRefresh = false;
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
     * file that getPreferences uses.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, into
     * the activity's preferences. A row of -1, meaning no row is fully visible, is stored as 0.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackPosition() {
        if (trackLayoutManager != null) {
            int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * From API 23 on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The menu group (1 to 3) and row waiting for a permission, carried across the settings screen
     * and the permission dialog. -1 means nothing is pending, and each final outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * OK and Cancel share confirmListener, which tells them apart by the which argument;
     * cancelListener covers the back key and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise the device counts as a
     * phone unless its phone type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Request code 50 comes from requestSettingsPermission. The result code is not used; the
     * permission itself is checked again instead. If it was granted, the storage-permission step
     * continues with the saved group and row; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Names the sound kind for error toasts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String message;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return message;
    }

    /**
     * Sends one track to SetRingtoneService as the given sound type. The checks run in order:
     * external storage mounted, a playlist present, a valid row, not a live stream, and a phone
     * radio for ringtones only. Each failure shows its own toast instead. The service receives the
     * item, the playlist's folder and the type.
     */
    private void setAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getSoundTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, message),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, message),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the control bar. Play gives the service this playlist and starts it at the current
     * index, or 0 without a playlist. Prev and next go through the service when it holds this
     * list; otherwise they only move the local current index and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent i = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int currentTrack = 0;
                        if (playlist != null) {
                            currentTrack = playlist.getCurrentIndex();
                        }
                        i.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", currentTrack);
                        i.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                        startService(i);

                        logPlayEvent();
                        getString(R.string.Audio180365_activity_title);
                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180365");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent i = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent i = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev:
                    // Without the service on this list the cursor moves locally, so the next Play
                    // starts from the new row.
                    if (isPlaylistPlaying()) {
                        Intent i = new Intent(
                                audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent i = new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode m = getSavedRepeatMode();
                    switch (m) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the row, so -1 goes straight to the superclass, as do groups not handled
     * here. Sound choices need two grants in turn: write-settings first when canWriteSettings is
     * false, then storage through requestRingtonePermission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();

        if (position != -1) {

            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENU_RINGTONE, position);
                        } else {
                            requestSettingsPermission(MENU_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENU_NOTIFICATION_SOUND, position);
                        } else {
                            requestSettingsPermission(MENU_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENU_ALARM_SOUND, position);
                        } else {
                            requestSettingsPermission(MENU_ALARM_SOUND, position);
                        }
                    }
                    break;
                case MENU_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem t = playlist.getItem(position);

                            if (t != null) {
                                String s = describeTrack(t);
                                // With no text, the share names the station that
                                // StationNameResolver gives for stationId.
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to,
                                            StationNameResolver.resolve(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null) {
                            i.type.isLiveStream();
                            // Stored before showDialog, because onPrepareDialog reads it to start
                            // the lookup and onSaveInstanceState keeps it, so the lookup can start
                            // again after recreation.
                            trackInfoItem = i;
                            showDialog(DIALOG_ID_GET_INFO);
                        }
                    }
                    break;
                case MENU_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem f = playlist.getItem(position);
                        // Only downloadable, non-live items are handled. With the cache service
                        // bound the call is direct, its third argument matching the AUTOPLAY extra
                        // of the fallback; otherwise a DOWNLOAD intent starts the service with the
                        // URL.
                        if (f != null && f.isDownloadable() && !f.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(f.url, false, true);
                            } else {
                                Intent i = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", f.url);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(i);
                            }

                            logPlayEvent();
                            getString(R.string.Audio180365_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180365");
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem f = playlist.getItem(position);
                        if (f != null && f.isDownloadable() && !f.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(f.url, false, false);
                            } else {
                                Intent i = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", f.url);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem f = playlist.getItem(position);
                        if (f != null) {
                            cacheService.cancelDownload(f.url);
                        }
                    }
                    break;
                case MENU_PLAY: {
                    playTrack(position);

                    logPlayEvent();
                    getString(R.string.Audio180365_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180365");

                    break;
                }
                case MENU_PLAY_TRACK: {
                    playTrack(position);

                    logPlayEvent();
                    getString(R.string.Audio180365_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180365");

                    break;
                }
                case MENU_PAUSE: {
                    // Acts only on the current row of this playlist while the service holds it;
                    // other rows are ignored.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent i = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case MENU_STOP: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent i = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case MENU_RESET_POSITION: {
                    // For the current row of a list the service holds, the player also seeks back
                    // to 0. For any other row only the saved progress is zeroed, which needs the
                    // cache service. The rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem f = playlist.getItem(position);
                        if (f != null) {
                            // Deletes the cached copy, either directly or through a DELETE intent
                            // when the cache service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(f.url);
                            } else {
                                Intent i = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", f.url);
                                startService(i);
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

    /**
     * First step of a sound choice: remember the group and row, then ask the user. OK opens the
     * system write-settings screen for this package under request code 50, and onActivityResult
     * continues from there. Cancel, back or an outside touch drops the pending request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = position;
        String message =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog is shown
     * when the platform advises one, and otherwise the permission is requested directly. The
     * request code is the menu group, so onRequestPermissionsResult knows the sound type and reads
     * the row from pendingPermissionIndex. If the permission is already held, the sound is set at
     * once and the pending request cleared.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still holds the group here, as
                                        // stored at the top of this method.
                                        ActivityCompat.requestPermissions(Audio180365.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case MENU_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound groups; a grant sets that sound for the pending row and a
     * denial sets nothing. The pending state is cleared afterwards for any request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Looks the view up on first use and does nothing while it cannot be found.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes a row current and asks the service to play it. The item comes from the adapter, so
     * nothing is played before the adapter exists or without a service. The service gets this
     * playlist and a play intent with the row; then it is bound if needed, or the seek bar is
     * refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter pla = (PlaylistAdapter) trackRecyclerView.getAdapter();
        AudioItem item = null;
        if (pla != null) {
            item = pla.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setShouldResume(false);
                Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
                startService(i);

                // Clearing the cached title view makes updateSeekBar rewrite the title with the
                // new track's text.
                trackTitleView = null;
                // When not yet bound, the play intent also serves as the bind intent.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Pause shows only when the service both reports playing and holds this list; otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();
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
     * Looks up the seek bar again and syncs it with the service. It is enabled only for this
     * playlist. Once the service is prepared, the maximum is set to the duration, position and
     * times are filled (-1 shows 0:00), and the once-a-second updater starts while playing. A new
     * listener seeks the service on user drags, and the play and pause buttons follow isPlaying.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)
                    && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set only while the title view is not cached, which playTrack and onStop
                    // arrange on purpose.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int d = audioService.getDuration();
                    if (d != -1) {
                        setTotalTimeText(TimeFormatter.format(d));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek; without this check, progress set by the updater
                        // would seek the player to where it already is.
                        if (fromUser) {
                            // audioService can be null here if it was killed by the system.
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * checks stay correct.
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

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws for a stored name that RepeatMode does
     * not define. The fallback chain of playlist, then service, then OFF applies only when there
     * are no preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive tint; SHUFFLE keeps the
     * current icon and gives it the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (b != null) {
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
     * repeat icon active; any other mode looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, redraws its button and saves it
     * under REPEAT_MODE. A null or empty message means no toast, which is how the options menu
     * calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists and saves it under PLAYLIST_MODE. Choosing SHUFFLE
     * reshuffles this playlist; the service's list is reshuffled only when its order no longer
     * matches this one, so two lists already in step stay in step. SEQUENTIAL only sets the mode
     * on each list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !p.hasSameOrder(playlist) : true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Builds the screen: it inflates the controls stub, wires the buttons, sets up the list and
     * restores track-info and refresh state. With the manager idle, an expandable playlist is
     * loaded from file, and any other playlist is built straight from resources. With the manager
     * busy, only the expandable flag and the spinner are set, and the list arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180365_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps whatever id its own root declares.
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

        trackRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        trackRecyclerView.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecyclerView.setLayoutManager(trackLayoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadTrackInfoHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A lookup in progress and an open info dialog both count as restoring track info.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshActionPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            restoringTrackInfo = false;
        }

        pendingListRefresh = false;
        // No new load starts while the manager is still loading or expanding.
        if (!Audio180365_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180365_track_types,
                    R.array.Audio180365_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the saved playlist if it is less than a day old.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays,
                // using the saved modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio180365/playlist_555936_531164_180365";
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Audio180365_track_files,
                        R.array.Audio180365_track_titles,
                        R.array.Audio180365_track_descriptions,
                        R.array.Audio180365_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the flags are computed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio180365_track_types, R.array.Audio180365_track_files);
            }
            if (Audio180365_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes both tints from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * While showShareAction holds, the share item sits in the action bar. The refresh item stays
     * only when needRefreshAction is set, and a spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus from the saved preferences; an
     * unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleOptions = shuffleMode.getSubMenu();
            if (shuffleOptions != null) {
                MenuItem i = null;
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    i = shuffleOptions.
                            findItem(R.id.shuffle_mode_off);
                } else {
                    i = shuffleOptions.
                            findItem(R.id.shuffle_mode_on);
                }
                if (i != null) {
                    i.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatAllOptions = repeatMode.getSubMenu();
            if (repeatAllOptions != null) {
                MenuItem i = null;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        i = repeatAllOptions.
                                findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        i = repeatAllOptions.
                                findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        i = repeatAllOptions.
                                findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        i = repeatAllOptions.
                                findItem(R.id.repeat_mode_off);
                        break;
                }
                if (i != null) {
                    i.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning false from the shuffle cases, and from the repeat cases when there is no playlist,
     * lets the superclass handle the item too. Refresh saves the list row before expanding again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlaylistPlaying(), audioService, trackLayoutManager);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();

                logPlayEvent();
                getString(R.string.Audio180365_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180365");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.share: {
                String s = "";
                // A prepared service's now-playing text comes first, even if the service plays
                // another list; otherwise the playlist's current item is described, and the
                // station name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String n = audioService.getNowPlayingText();
                    if (n != null) {
                        if ((n.length()) > 0 && !n.equals(getString(R.string.no_track))) {
                            s = getString(R.string.listening_to, n);
                        }
                    }
                    AudioItem t = audioService.getCurrentItem();
                    if (t != null) {
                        if (t.shouldShareUrl()) {
                            if (s.length() > 0) {
                                s += " ";
                            }
                            s += t.url;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        s = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                            StationNameResolver.resolve(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            default:
                result = false;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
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
     * Saves the list row each time the screen loses focus, so refreshTrackList can scroll back to
     * it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * After a stop, an expandable playlist is refreshed: expanded again when the manager reports
     * EXPANDED, reloaded from file when it reports SAVED. Other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180365_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels any running track-info lookup and drops the item and the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Once the menu is built, the refresh item shows the progress view; before that, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshActionPending = false;
        } else {
            refreshActionPending = true;
        }
    }

    /**
     * Clears the progress view and any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshActionPending = false;
    }

    /**
     * Saves the track-info and refresh state that onCreate reads back. The dialog's scroll offset
     * is saved only while the dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadTrackInfoHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshActionPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Binds both services and registers the three receivers for the visible lifetime. The player
     * is bound with a START intent unless a bind is done or in flight. The cache service is bound
     * every time, matched by the unconditional unbind in onStop. The seek bar is synced last, and
     * it stays disabled until the service connects.
     */
    @Override
    protected void onStart() {

        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The null check keeps a receiver from being registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Releases what onStart acquired. An expandable list is saved unless the manager is busy, the
     * cache sync is cancelled, both services are unbound and the receivers unregistered. Cached
     * views are dropped so they are looked up again, and the spinner and blinking stop with the
     * time left visible.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // No save is made while the manager is saving or expanding.
        if (playlistExpandable && !Audio180365_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes this playlist through setCurrentPlaylist before sending SAVE with the playlist
     * file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.action.SAVE",
                null, this, Audio180365_PlaylistManager.class);
        i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", Audio180365.PLAYLIST_FILENAME);
        Audio180365_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * One toast is created and reused, so quick changes replace its text instead of queuing new
     * toasts.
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

    /**
     * Managed dialog ids: the track-info view, and the progress dialog shown while info loads.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GET_INFO = 3;

    /**
     * Track-info dialog state, all saved in onSaveInstanceState and restored in onCreate;
     * onPrepareDialog draws the dialog from these fields.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Set by the live-stream error callback and checked by isNewTrackInfoHtml; volatile so that a
     * write made in that callback is seen by the main thread.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * The item whose info is being fetched, non-null while a lookup is pending. trackInfoTask is
     * the running lookup; the progress dialog and onDestroy cancel it, and it is cleared when it
     * completes.
     */
    AudioItem trackInfoItem;
    Cancelable trackInfoTask;

    /**
     * False for a null URL and for the URL that last failed.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null &&
                !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * Creates the managed dialogs. Closing the track-info dialog by OK or cancel clears
     * showingTrackInfo, so it is not reopened after recreation. Cancelling the progress dialog
     * cancels a running lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case DIALOG_ID_GET_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GET_INFO);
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
     * Fills the dialogs each time they show. For track info, each of artist, album, year, station
     * status and description appears with its heading and rule only when its text is non-empty,
     * and an empty title shows track_has_no_title. For the progress dialog, the lookup for
     * trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is restored only when a description exists,
                            // and it is posted so that it runs after layout.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (id == DIALOG_ID_GET_INFO) {
            // Three routes. A live stream asks for its status page with RemoteTrackInfoTask2
            // unless that URL failed before; an asset is read through AssetInfoTask; anything else
            // goes to RemoteTrackInfoTask by URL. With no item, the dialog is removed and an error
            // event is logged.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.url)) {
                        trackInfoItem = item;
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(
                                new RemoteTrackInfoTask2.DownloadListener2() {
                                    @Override
                                    public void onTrackInfoLoaded(TrackMetadata2 result) {
                                        showShoutcastInfo(item, result);
                                    }

                                    // An unreadable status page (codes -1 and -3) is not
                                    // asked again.
                                    @Override
                                    public void onError(String html, int code) {
                                        if (code == -1 || code == -3) {
                                            lastBadTrackInfoHtml = item.url;
                                        }
                                        showShoutcastInfo(item, TrackMetadata2.empty());
                                    }
                                });
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // A URL that failed before goes straight to the dialog with empty
                        // metadata.
                        showShoutcastInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata info) {
                            // Cleared first so the progress dialog's cancel listener has nothing
                            // left to cancel.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GET_INFO);
                                        // Without metadata, the item's own title is used, with
                                        // blank artist, album and year.
                                        if (info != null) {
                                            trackInfoTitle = info.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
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
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GET_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GET_INFO);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Reconciles cache entries with storage and with the player on a background thread, reading
     * the activity's fields through activity. doInBackground returns true when any entry changed,
     * and onPostExecute then redraws the rows; the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio180365 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean synced = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    boolean isPlaying =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // When the service holds another list, isPlaying is false, so each PLAYING or
                    // STREAMING entry is marked STOPPED and no row takes the service's state.
                    AudioItem current = isPlaying
                            ?
                            activity.audioService.getCurrentItem()
                            :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameTrack(current);
                            if (activity.cacheService.contains(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                // A pinned item stays pinned only with readable storage and its file
                                // present. Otherwise it is marked not cached.
                                if (ci.cached
                                        && !(storageReadable && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setCached(url, false);
                                    synced = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items start downloading once storage is writable,
                                // except live streams and items that are not downloadable.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            // A started download does not set synced, so on its
                                            // own it causes no redraw.
                                            activity.cacheService.download(
                                                    item.url, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this list, or whose list the service does not hold, is
                                    // marked STOPPED.
                                    if (!isPlaying || !isCurrentTrack) {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheState.STOPPED);
                                        synced = true;
                                    }
                                }
                            }
                            // The service's current track takes its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service sets
                            // nothing.
                            if (isPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        synced = true;
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        synced = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    synced = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the check of pinned files runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem ci =
                                        activity.cacheService.getItem(url);
                                if (ci.cached
                                        && !(storageReadable && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setCached(url, false);
                                    synced = true;
                                }
                            }
                        }
                    }
                }
            }
            return synced;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, as after onStop, does not touch the list.
            if (!isCancelled()) {
                if (result) {
                    if (activity.trackRecyclerView != null) {
                        RecyclerView.Adapter a = activity.trackRecyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
