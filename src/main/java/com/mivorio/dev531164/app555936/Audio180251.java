/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with a
 * control bar holding play/pause, previous/next, a seek bar and shuffle and repeat toggles.
 * onStart binds the audio and cache services and registers broadcast receivers, and onStop undoes
 * each of those steps. The list is either built straight from resource arrays or loaded and
 * expanded by Audio180251_PlaylistManager, which receives and returns playlists through a static
 * slot and announces results by broadcast. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both this activity's playlist and the service's. Row context menus
 * set system sounds, share, show track info or drive the cache service.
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

import com.mivorio.dev531164.app555936.AudioService.PlaybackState;
import com.mivorio.dev531164.app555936.CacheItem.CacheState;
import com.mivorio.dev531164.app555936.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555936.Playlist.ExpandMode;
import com.mivorio.dev531164.app555936.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays (and plays) a list of links to audio files that the user can play.
 */
public class Audio180251 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Context menu group ids. onCreateItemContextMenu adds each item with one of these as its
     * group and the track index as its item id, and onContextItemSelected switches on the group
     * and reads the index back from getItemId.
     */
    protected static final int GROUP_RINGTONE = 1;
    protected static final int GROUP_NOTIFICATION_SOUND = 2;
    protected static final int GROUP_ALARM_SOUND = 3;
    protected static final int GROUP_SHARE = 4;
    protected static final int GROUP_INFO = 6;

    /**
     * Cache and playback group ids, handled in onContextItemSelected alongside the sound, share
     * and info groups above.
     */
    protected static final int GROUP_CACHE = 11;
    protected static final int GROUP_CACHE_ONLY = 12;
    protected static final int GROUP_CACHE_CANCEL = 13;
    protected static final int GROUP_PLAY = 14;
    protected static final int GROUP_PLAY_AFTER_CURRENT = 15;
    protected static final int GROUP_PAUSE = 16;
    protected static final int GROUP_STOP = 17;
    protected static final int GROUP_RESET = 18;
    protected static final int GROUP_CACHE_DELETE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog
     * each time showDialog is called.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sound kinds used inside this activity. They also serve as the request codes given to
     * requestPermissions, so onRequestPermissionsResult can tell which kind was asked for.
     * setRingtoneWithPermission maps them to RingtoneManager constants, whose alarm value is 4,
     * not 3, so they must not be passed to setRingtone directly.
     */
    protected static final int TYPE_RINGTONE = 1;
    protected static final int TYPE_NOTIFICATION_SOUND = 2;
    protected static final int TYPE_ALARM_SOUND = 3;

    private static boolean pendingLoad = true;
    private static AdHelper preferenceHelper = new AdHelper();

    private int bgColor;
    private String statusText;
    /**
     * Set when the audio service binding completes. Nearly every method null-checks it, because
     * clicks, broadcasts and menu actions can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and set back to null in
     * onStop; the null check in onStart keeps each from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop, so a sync never outlives
     * the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog contents. They are saved in onSaveInstanceState and read back in onCreate,
     * so the dialog can be refilled by onPrepareDialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as a
     * Parcelable, and when present after recreation it makes onCreate load the playlist with a max
     * age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info fetch. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared once results arrive.
     */
    Cancelable trackInfoTask;
    /**
     * Url of the last live stream whose info fetch reported an error. isNewBadHtml compares
     * against it, so a second info request for the same stream skips the network fetch. It is
     * saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager rather than a direct
     * build. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. onCreate sets it
     * false; onServiceConnected and updateRecyclerView consume it.
     */
    private boolean pendingPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * then starts the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is showing. Its OK and cancel handlers reset it, and it
     * decides whether the dialog scroll position is saved.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener pendingConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to StationNameResolver for the fallback share text used when no track text is
     * available.
     */
    int sharedIndex = -1;
    /**
     * Sound request waiting on a permission screen or dialog. -1 means nothing is pending. These
     * fields carry the request across the round trip through system settings or the permission
     * prompt, and every outcome resets them.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB tints for the controls. applyThemeColors replaces them from the toolbar theme; shuffle
     * and repeat indicators use inactiveColor when off and activeColor when on.
     */
    private int activeColor = 0xdfffffff; // light by default
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding marks a bind call in flight, so onStart and playTrack do not bind the audio
     * service a second time before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick. It flips on each tick to make the current
     * time flash while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted here run on the UI
     * thread and can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // Binds the audio service and syncs its playlist with ours
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Called once binding completes. It stores the service, refreshes the seek bar and blink
        // state, then reconciles playlists: the service's playlist is adopted when it holds the
        // same tracks, and otherwise ours is handed to an empty service.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
            // The binder carries a reference to the service object, so calls on it go straight to
            // the service in this process.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service left paused from earlier shows the flashing time as soon as the screen
            // reconnects.
            if (audioService.getState() == PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own object, instead of keeping an equal copy, means
                    // later shuffle and index changes made here are the ones the service plays
                    // from.
                    boolean sameSession = playlist.isSamePlaylist(servicePlaylist);
                    // Adopt the service's playlist if it holds the same tracks
                    if (sameSession) {
                        playlist = servicePlaylist;
                        // The same three steps (set the playlist, playerType 0, shouldResume
                        // false) appear wherever this activity hands a playlist to the service.
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so this activity's list becomes
                    // the one it plays. If the service holds a different, non-empty list, neither
                    // side is changed here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }

                // A play request made before the service existed is honoured now, starting at
                // track 0, and then cleared so it runs only once.
                if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            // The indicators are refreshed after binding because getShuffleMode and getRepeatMode
            // may fall back to the service when preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays set until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it starts a CacheSyncTask; on disconnect it
     * drops the bound flag and the pending listener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Hands the cache service the file name this activity uses for its cache record.
            audioCacheService.queueSave("Audio180251_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, the cache service and the audio service through this
            // back reference, so it must be set before execute.
            cacheSyncTask.activity = Audio180251.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingConnection = null;
        }
    };

    // Toggles the visibility of the current time to indicate pause
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        // Each tick toggles the current time's visibility. stopBlinking stops the task and forces
        // the view visible, so a stop never leaves it hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Runnable that can be posted to handler to update progress tracker
    private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's message queue. It reposts itself every 1000 ms while the service
        // reports playing, so it ends by itself once playback stops. A position of -1 shows 0:00.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Set progress on seekBar
                    int positionMs = audioService.getPosition();
                    if (positionMs != -1) {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    } else {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText("0:00");
                    }
                    // Without this check the updater would keep rescheduling after a pause or
                    // stop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Supplies the base activity with this screen's class list from resources.
     */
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
        return getString(R.string.Audio180251_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event", lower-casing the type name so it matches getActivityType.
     */
    private static String getAnalyticsEvent() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * A negative index, such as a row without a valid adapter position, is ignored. Otherwise the
     * track plays at once and a Play event is logged.
     */
    @Override
    public final void onItemClick(int track_index) {
        if (track_index >= 0) {
            playTrack(track_index);
            String eventLabel = getAnalyticsEvent() + getString(R.string.Audio180251_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180251");
        }
    }

    /**
     * statusText is kept separately so it can be saved in onSaveInstanceState and compared by the
     * broadcast handlers. The view is looked up lazily because playTrack and onStop reset
     * trackTitleView to null.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Looks the view up on first use and caches it; the blinker also reads currentTimeView, so it
     * stays null until this or applyThemeColors has run.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Does nothing until currentTimeView has been found, so it cannot force a view that is not yet
     * known to visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinker's repeating toggle of the current time view.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Puts the bar and its label back to the start, used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Preferences win. The default is OFF when nothing is stored, and valueOf throws
     * IllegalArgumentException if a stored name no longer matches a RepeatMode constant. The
     * playlist, service and OFF fallbacks are reached only if getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, stored under "PLAYLIST_MODE" with SEQUENTIAL as the
     * default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * SHUFFLE only changes the tint and keeps the drawable already set; the other cases reset both
     * the icon and the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton si = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (si != null) {
            switch (mode) {
                case SEQUENTIAL:
                    si.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    si.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    si.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    si.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    si.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates both playlists, redraws the indicator, persists the mode and optionally toasts. The
     * menu items pass null so they change modes silently, while the toolbar buttons pass a
     * message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Every switch to SHUFFLE reshuffles this activity's list, even if it was already
            // shuffled.
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // If we aren't playing the same set of tracks in the same order, shuffle
                boolean sameSession;
                // When the service adopted our object in onServiceConnected, the two playlists are
                // the same object, so our shuffle above already reordered it; the order check then
                // prevents shuffling it a second time.
                if (playlist != null)
                    sameSession = servicePlaylist.hasSameOrder(playlist);
                else
                    sameSession = false;
                if (!sameSession)
                    servicePlaylist.shuffle();
            }
        }
        // The indicator and preference are updated even when neither playlist exists, so the
        // choice applies to the next playlist built.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; OFF and the default reset to the plain icon with the
     * inactive tint. ALL_TRACKS keeps the plain icon with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView ri = (ImageView) findViewById(R.id.indicator_repeat);
        if (ri != null) {

            switch (mode) {
                case OFF:
                    ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ri.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ri.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    ri.setColorFilter(color);
                    ri.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ri.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through setRepeatMode, while the playlist field is written directly. The
     * mode is persisted under "REPEAT_MODE", which getRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button constant it
     * receives; cancelling by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean okay;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            okay = Settings.System.canWrite(this);
        else
            okay = true;

        return okay;
    }

    /**
     * Stores the pending sound kind and row, then asks the user to open the system screen that
     * grants write-settings access. Request code 50 brings the result back to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        this.pendingType = type;
        this.pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the system screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            // Declining or any other button drops the pending request, so a later
                            // onActivityResult has nothing to resume.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }

                });
    }

    /**
     * The permission is re-checked with canWriteSettings instead of relying on the result code. If
     * it was granted, the pending request continues into the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingType, pendingItemIndex);
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }

        // Other request codes, and this one after handling, still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the service's playlist holds the same tracks as ours. Control bar actions,
     * seek bar enabling and broadcast handling all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Marks the track current, hands our playlist to the service and starts the service with the
     * chosen index so it keeps running apart from the binding. If the adapter has no item at that
     * index or the service is missing, only the playlist index changes.
     */
    private void playTrack(int track_index) {
        // Set current track in playlist
        if (playlist != null) {
            playlist.setCurrentIndex(track_index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track_index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);

            // Start service so service resides in memory
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", track_index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar refill the status text
            // from the service.
            trackTitleView = null;
            // An unbound activity binds with the same intent; onServiceConnected then refreshes
            // the seek bar. A bound one refreshes it at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void transferPlaybackState(Playlist newPlaylist) {
        // Keeps the service pointed at the right track when a newly loaded list replaces ours. If
        // the service plays a different set of tracks it returns early and leaves the service
        // alone; otherwise the index and player state carry over and the service receives the new
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // When the service still holds our current playlist, index matching is skipped and
                // only the player state and the handover remain.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted when its item matches what it is playing.
                    // Otherwise the playing track is searched for in the new list, by item and
                    // then by url. For example, if the service's index is -1 but its current track
                    // sits at position 5 of the new list, position 5 becomes current.
                    if (currentIndex == -1 ||
                            !AudioItem.sameTrack(
                                    servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentTrack.url);
                        } else
                            currentIndex = -1;
                    }
                    // An index that was not found, or is out of range for the new list, leaves the
                    // new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied so savePlaybackState and the row views reflect what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Mirrors service broadcasts onto the control bar. Every broadcast is ignored unless the
     * service is playing this activity's list, so another screen's playback does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

                    // The state extra carries an enum constant name; a name that is not a
                    // PlaybackState makes valueOf throw.
                    PlaybackState state = PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing counts as playing for the buttons, so the pause button appears
                        // before audio starts; the bar restarts at zero.
                        case Preparing:
                            if (audioService != null)
                                setStatusText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // When the stop leaves a real title showing it is cleared, but the
                            // no-track message stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setStatusText("");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn on every state change so each row's play state indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    // Set progress on seekBar
                    if (seekBar != null) {
                        // The position arrives in milliseconds, the same unit the seek bar max is
                        // set in by updateSeekBar.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track message. A non-empty text arriving after a
                    // stop is blanked, unless the bar already shows the no-track message, so a
                    // stopped bar does not show an old title.
                    if (msg != null && msg.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            msg = "";
                    } else
                        msg = getString(R.string.no_track);
                    setStatusText(msg);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the status text as it was.
                    String msg = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (msg != null)
                        setStatusText(msg);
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
     * One Toast is created and reused with new text, so repeated toggles update a single message.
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
     * Ad display is decided by AdHelper for the "none" key.
     */
    @Override
    protected final boolean shouldShowAds() {
        return preferenceHelper.isEnabled(this, "none");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Return string that prints something like 'Title (Album, Artist, Year)'
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text. For title "Song" with no album, artist "Band" and year "1999",
        // msg becomes "Song (Band, 1999)", then the url is appended when the item allows it. An
        // untitled item uses its url, a null item an empty string, and the result always goes
        // through the listening_to format.
        String msg;
        if (item != null) {
            msg = item.title;
            if (msg != null && msg.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The bracket part lists album, artist and year in that order, separated by
                // commas, and is left out entirely when all three are empty.
                if (haveAlbum || haveArtist || haveYear) {
                    msg += " (";
                    if (haveAlbum) {
                        msg += album;
                        if (haveArtist)
                            msg += (", " + artist);
                        if (haveYear)
                            msg += (", " + year);
                    } else if (haveArtist) {
                        msg += artist;
                        if (haveYear)
                            msg += (", " + year);
                    } else if (haveYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                if (item.shouldShareUrl())
                    msg += (" " + item.url);
            } else {
                msg = item.url;
                if (msg != null && msg.length() > 0)
                    msg = item.url;
                else
                    msg = "";
            }
        } else
            msg = "";

        return getString(R.string.listening_to, msg);
    }

    /**
     * Handles every control bar button by view id. Buttons that talk to the service do nothing
     * until it is bound; previous and next fall back to moving the selection locally when the
     * service is not playing this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands our playlist over and starts at the playlist's current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    // Start service so service resides in memory
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventLabel = getAnalyticsEvent() + getString(R.string.Audio180251_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180251");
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
                // With the service on our list, the service moves and its broadcasts update the
                // screen; otherwise only the highlighted row moves and no audio starts.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and toasts the new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * Inflates the control bar, wires listeners, restores dialog and refresh state, and then
     * either builds the static playlist now or leaves loading to the playlist manager, whose
     * result arrives through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180251_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null)
                vs.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton si = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (si != null)
            si.setOnClickListener(this);

        ImageButton ri = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ri != null)
            ri.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, so the RecyclerView can skip relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info fetch was in progress before recreation; it forces a fresh load
        // below.
        boolean haveInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                haveInfo = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A new screen never auto-plays on its own.
        pendingPlay = false;

        // If the manager is already loading or expanding, no new request is sent and the pending
        // result is awaited.
        if (!Audio180251_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable track resources go through the manager; plain ones are built right here
            // from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180251_track_types, R.array.Audio180251_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Reload at most once a day unless track info is being shown
                loadPlaylist(showingTrackInfo || haveInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Playlist is static, just copy it
                PlaylistExpander expander = new PlaylistExpander(this);
                // The same key is used by refreshPlaylist, so both paths describe the same
                // playlist.
                expander.key = "Audio180251/playlist_555936_531164_180251";
                expander = expander.withTracks(this, R.array.Audio180251_track_files, R.array.Audio180251_track_titles, R.array.Audio180251_track_descriptions, R.array.Audio180251_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // The static list is shown at once, with modes read from preferences.
                playlist = expander.build();
                updateRecyclerView();
            }
        } else {
            // A fresh start recomputes whether the list can be refreshed; after recreation the
            // restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180251_track_types, R.array.Audio180251_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner starts now, or is deferred via startProgressWhenReady until the menu
            // exists.
            if (Audio180251_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation when the screen is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means derive the tints from the toolbar theme rather than from a given primary color.
        applyThemeColors(-1);
    }

    /**
     * Resolves the tints and applies them to the control bar. With -1 the active color is the
     * toolbar theme's text color, kept at the default if no theme is set; otherwise it is the
     * given color. The inactive color starts equal to the active one and is then derived from it
     * through the toolbar theme.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context activeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.activeColor = ThemeUtils.getTextColor(activeColor);
            }
        } else
            activeColor = colorPrimary;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context inactiveColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.getInactiveColor(inactiveColor, activeColor);
        }

        // We can't use tint attribute here, so use color filter instead
        ImageView tv = (ImageView) findViewById(R.id.play);
        if (tv != null)
            tv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        tv = (ImageView) findViewById(R.id.pause);
        if (tv != null)
            tv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tt = (TextView) findViewById(R.id.track_title);
        if (tt != null)
            tt.setTextColor(activeColor);

        TextView tc = (TextView) findViewById(R.id.time_current);
        if (tc != null)
            tc.setTextColor(activeColor);

        ImageView iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the active tint when a mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tt = (TextView) findViewById(R.id.time_total);
        if (tt != null)
            tt.setTextColor(activeColor);
    }

    /**
     * Called by the base activity with theme colors. -1 for the background leaves the control bar
     * background unchanged.
     */
    @Override
    protected final void applyThemeColors(int colorBackground, int colorPrimary) {
        if (colorBackground != -1) {
            bgColor = colorBackground;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(bgColor);
        }

        applyThemeColors(colorPrimary);
    }

    /**
     * Re-finds the bar on each call, because onStop resets the field. The bar is enabled only
     * while our list is playing; when prepared it sets the max to the duration in milliseconds,
     * shows the position and total, starts the progress updater if playing, reattaches the seek
     * listener and syncs the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only enable the seekBar while our playlist is playing
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int durationMs = audioService.getDuration();
                    seekBar.setMax(durationMs);

                    // Fills the status text only after playTrack or onStop has dropped the cached
                    // title view, so a status already set is not overwritten on every refresh.
                    if (trackTitleView == null)
                        setStatusText(audioService.getNowPlayingText());

                    int positionMs = audioService.getPosition();
                    if (positionMs != -1) {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalMs = audioService.getDuration();
                    if (totalMs != -1) {
                        setTotalTimeText(TimeFormatter.format(totalMs));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // The listener is reattached on each call. Only user drags are handled, and they
                // seek the service only while it plays our list; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
            }
        }
    }

    /**
     * The pause button shows only when the service is playing this list. Playing any other list,
     * or not playing, shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean pausing = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (pausing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pausing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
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
     * Applies the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with modes from preferences, carry over the playing track and redraw.
     * NOT_LOADED falls back to a full expansion, and an ERROR while expanding stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, so it compares the service against the old list: the
                // service follows the new list only if it had none or was playing the old one.
                boolean sameSession = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio180251_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);
                    updateRecyclerView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is handed back to the manager to be written out
                    // again.
                    savePlaylist();
                    if (sameSession) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // A paused session resumes flashing the time after the list is replaced.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loadable, the list is rebuilt from the track resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameSession = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio180251_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);
                    updateRecyclerView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save here: refreshPlaylist asks the manager to save after expanding.
                    if (sameSession) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is a PlaylistStatus constant name; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The track index becomes each item's id so onContextItemSelected can recover the row. Nothing
     * is added for an invalid index. The ringtone choice also requires a phone radio, and each
     * sound choice appears only when its enabled flag is set.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track_index) {
        if (playlist != null && playlist.isValidIndex(track_index)) {
            AudioItem item = playlist.getItem(track_index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_INFO, track_index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(GROUP_RINGTONE, track_index, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(GROUP_NOTIFICATION_SOUND, track_index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(GROUP_ALARM_SOUND, track_index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GROUP_SHARE, track_index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A null url counts as already bad, so it never triggers a fetch.
     */
    private boolean isNewBadHtml(String id) {
        return id != null && !id.equals(lastBadHtml);
    }

    /**
     * type here is a RingtoneManager constant. The checks run in order: external storage mounted,
     * playlist present, index valid, not a live stream, and a phone radio for ringtones. The
     * service receives the item, the playlist folder and the type.
     */
    private void setRingtone(int track_index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track_index))
                    item = playlist.getItem(track_index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * type is one of this activity's TYPE_ constants and doubles as the request code. Without
     * storage permission it asks, first through an explanation dialog when the system says one
     * should be shown, and the result returns to onRequestPermissionsResult. With permission it
     * maps type to the RingtoneManager constant and sets the sound at once.
     */
    private void setRingtoneWithPermission(final int type, final int track_index) {
        pendingType = type;
        pendingItemIndex = track_index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored pendingType is the request code, so the
                                        // result can name the sound kind.
                                        ActivityCompat.requestPermissions(Audio180251.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }

                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case TYPE_RINGTONE:
                    setRingtone(track_index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case TYPE_NOTIFICATION_SOUND:
                    setRingtone(track_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case TYPE_ALARM_SOUND:
                    setRingtone(track_index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is finished here, so the pending fields are reset.
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The request code names the sound kind, and the row comes from pendingItemIndex because the
     * permission result does not carry it. An empty result array means the prompt was dismissed.
     * The pending fields are reset on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case TYPE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case TYPE_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Gives the user-facing name for a RingtoneManager constant. Any other value, including this
     * activity's TYPE_ALARM_SOUND (3), throws.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Recovers the row from the item id and acts by group. An id of -1 goes straight to the base
     * class. Each sound group re-checks its enabled flag and passes through two permission gates
     * in turn: write settings, then external storage.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int track_index = item.getItemId();
        if (track_index != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(TYPE_RINGTONE, track_index);
                        else
                            requestWriteSettingsPermission(TYPE_RINGTONE, track_index);
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(TYPE_NOTIFICATION_SOUND, track_index);
                        else
                            requestWriteSettingsPermission(TYPE_NOTIFICATION_SOUND, track_index);
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(TYPE_ALARM_SOUND, track_index);
                        else
                            requestWriteSettingsPermission(TYPE_ALARM_SOUND, track_index);
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track_index);
                            if (audioItem != null) {
                                // A playlist item's share text is built the same way as the share
                                // action's fallback text.
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, StationNameResolver.resolve(this, sharedIndex));
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track_index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored first because onPrepareDialog for the progress
                            // dialog reads it to start the fetch.
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track_index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // The intent fallback below sends AUTOPLAY true, matching this
                                    // call's third argument; GROUP_CACHE_ONLY passes false in both
                                    // places. Live streams are never downloaded.
                                    audioCacheService.download(audioItem.url,
                                            false,
                                            true);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                    i.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                    startService(i);
                                }
                                String eventLabel = getAnalyticsEvent() + getString(R.string.Audio180251_activity_title);
                                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180251");
                            }
                        }
                    }
                    break;
                }
                case GROUP_CACHE_ONLY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track_index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url,
                                            false,
                                            false);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                    i.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;
                }
                case GROUP_CACHE_CANCEL: {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(track_index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case GROUP_PLAY: {
                    playTrack(track_index);
                    String eventLabel = getAnalyticsEvent() + getString(R.string.Audio180251_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180251");
                    break;
                }
                case GROUP_PLAY_AFTER_CURRENT: {
                    playTrack(track_index);
                    String eventLabel = getAnalyticsEvent() + getString(R.string.Audio180251_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180251");
                    break;
                }
                case GROUP_PAUSE: {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing, so a menu on another row does nothing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case GROUP_STOP: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the current track the service rewinds to 0 and the cache progress is zeroed.
                // For any other track only the cache progress is zeroed, which needs the bound
                // cache service. Rows redraw only when something changed.
                case GROUP_RESET: {
                    boolean handled2 = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(track_index),
                                        0
                                );
                            }
                            handled2 = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(track_index),
                                    0
                            );
                            handled2 = true;
                        }
                        if (handled2) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track_index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * The share item is always shown as an action with its icon, or removed. The refresh item
     * stays only when needRefresh is set, and a spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stop, current-track and refresh always count as handled. Shuffle items leave handled false,
     * so the item still reaches the base class. Repeat items count only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                // The scroll target depends on whether the service is playing this list.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingPlaylist(), audioService, layoutManager);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.refresh: {
                // The scroll position and state are saved before the list is rebuilt.
                savePlaybackState();
                refreshPlaylist();
                String eventLabel = getAnalyticsEvent() + getString(R.string.Audio180251_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180251");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.share: {
                // Display share text
                String shareText = "";
                // Share text priority: the service's now-playing text plus the track url when
                // allowed, else the playlist's current item, else the station name fallback. The
                // no-track message is never shared.
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0) {
                        if (!audioTitle.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(item2);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNameResolver.resolve(this, sharedIndex));

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so they
     * follow changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int menuId;

                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Holds the shuffle and repeat modes. It is separate from the activity's getPreferences file,
     * which savePlaybackState uses for scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Cancels an info fetch still running and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Saves scroll position, player state and current index whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For the info dialog, fills the fields from the stored track strings. For the progress
     * dialog, starts the fetch for gettingTrackItem; its result closes the progress dialog and
     * opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // Each optional section (artist, album, year, stream status, description) hides
                // its heading, underline and text together when its string is empty, and shows all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tt != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackTitle != null && trackTitle.length() > 0)
                            tt.setText(trackTitle);
                        else
                            tt.setText(getString(R.string.track_has_no_title));
                    }

                    View textHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View textUnderline = trackInfoView.findViewById(R.id.artist_line);
                    tt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (textHeader != null)
                            textHeader.setVisibility(View.VISIBLE);
                        if (textUnderline != null)
                            textUnderline.setVisibility(View.VISIBLE);
                        if (tt != null) {
                            tt.setText(trackArtist);
                            tt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeader != null)
                            textHeader.setVisibility(View.GONE);
                        if (textUnderline != null)
                            textUnderline.setVisibility(View.GONE);
                        if (tt != null) {
                            tt.setVisibility(View.GONE);
                        }
                    }

                    textHeader = trackInfoView.findViewById(R.id.album_heading);
                    textUnderline = trackInfoView.findViewById(R.id.album_line);
                    tt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (textHeader != null)
                            textHeader.setVisibility(View.VISIBLE);
                        if (textUnderline != null)
                            textUnderline.setVisibility(View.VISIBLE);
                        if (tt != null) {
                            tt.setText(trackAlbum);
                            tt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeader != null)
                            textHeader.setVisibility(View.GONE);
                        if (textUnderline != null)
                            textUnderline.setVisibility(View.GONE);
                        if (tt != null) {
                            tt.setVisibility(View.GONE);
                        }
                    }

                    textHeader = trackInfoView.findViewById(R.id.year_heading);
                    textUnderline = trackInfoView.findViewById(R.id.year_line);
                    tt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (textHeader != null)
                            textHeader.setVisibility(View.VISIBLE);
                        if (textUnderline != null)
                            textUnderline.setVisibility(View.VISIBLE);
                        if (tt != null) {
                            tt.setText(trackYear);
                            tt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeader != null)
                            textHeader.setVisibility(View.GONE);
                        if (textUnderline != null)
                            textUnderline.setVisibility(View.GONE);
                        if (tt != null) {
                            tt.setVisibility(View.GONE);

                        }
                    }

                    textHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    tt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (textHeader != null)
                            textHeader.setVisibility(View.VISIBLE);
                        if (textUnderline != null)
                            textUnderline.setVisibility(View.VISIBLE);
                        if (tt != null) {
                            tt.setText(trackShoutcast);
                            tt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeader != null)
                            textHeader.setVisibility(View.GONE);
                        if (textUnderline != null)
                            textUnderline.setVisibility(View.GONE);
                        if (tt != null) {
                            tt.setVisibility(View.GONE);
                        }
                    }

                    textHeader = trackInfoView.findViewById(R.id.description_heading);
                    textUnderline = trackInfoView.findViewById(R.id.description_line);
                    tt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (textHeader != null)
                            textHeader.setVisibility(View.VISIBLE);
                        if (textUnderline != null)
                            textUnderline.setVisibility(View.VISIBLE);
                        if (tt != null) {
                            tt.setText(trackDescription);
                            tt.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once layout is done
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textHeader != null)
                            textHeader.setVisibility(View.GONE);
                        if (textUnderline != null)
                            textUnderline.setVisibility(View.GONE);
                        if (tt != null) {
                            tt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    // Live streams fetch stream status, except for the url that failed last time,
                    // which opens the dialog at once with empty metadata. Files read tag metadata
                    // from the packaged asset or from the remote url.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {
                            gettingTrackItem = item;
                            RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                                @Override
                                public void onTrackInfoLoaded(final TrackMetadata2 metaData) {
                                    showTrackInfo(item, metaData);
                                }

                                @Override
                                public void onError(final String url, final int code) {
                                    // Remembering the failed uri makes the next request for the
                                    // same stream skip the fetch. The dialog opens without stream
                                    // status.
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, TrackMetadata2.empty());
                                }
                            };
                            RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(final TrackMetadata metaData) {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // A file that could not be read shows no dialog.
                                if (metaData == null)
                                    return;
                                // An empty metadata title falls back to the playlist item's title.
                                // The stream status section is cleared because files have none.
                                trackTitle = metaData.title.length() > 0 ? metaData.title : item.title;
                                trackArtist = metaData.artist;
                                trackAlbum = metaData.album;
                                trackYear = metaData.year;
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_SHOW_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String trackFile = item.url;
                                String path = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder. For example, folder
                                // "music" and url "a.mp3" open "music/a.mp3"; an empty folder
                                // opens the url as is.
                                if (path != null && !"".equals(path))
                                    trackFile = path + "/" + trackFile;
                                AssetFileDescriptor afd = getAssets().openFd(trackFile);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An unopenable asset closes the progress dialog and shows
                                // nothing. The removal is posted so it runs after the dialog now
                                // being prepared has been shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
                    // With no item there is nothing to fetch, so the progress dialog closes after
                    // being shown and an error toast appears.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Shows the info dialog for a live stream. The fields are cleared at once, and the dialog work
     * is posted to the handler so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metaData) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null metadata or the empty marker gives a title-only dialog with no status
                    // section.
                    if (metaData == null || metaData == TrackMetadata2.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // The stream's song title goes under the item title after a blank line,
                        // for example "Radio" then "Song" two lines lower. The status section
                        // lists online state, current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        String ls = System.getProperty("line.separator");
                        if (metaData.getSongTitle().length() > 0)
                            trackTitle = item.title + ls + ls + metaData.getSongTitle();
                        else
                            trackTitle = item.title;

                        trackShoutcast =
                                (metaData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + ls +
                                        getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + ls +
                                        getString(R.string.metadata_peak_listeners, metaData.peakListeners) + ls +
                                        getString(R.string.metadata_max_listeners, metaData.maxListeners) + ls +
                                        getString(R.string.metadata_bitrate, metaData.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // The event label depends on whether this url is the recorded failing one.
                    if (isNewBadHtml(item.url))
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds the two managed dialogs. The info view is kept in trackInfoView so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int result) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item.
                        // It is removed rather than dismissed so the next request builds a fresh
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The scroll position is read from the live view only while the info dialog shows; otherwise
     * the stored trackInfoScrollY is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Sets retainingConfig before the instance is retained across a configuration change; onPause
     * resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Only expandable lists react. An EXPANDED status triggers a fresh expansion, and a SAVED one
     * reloads the saved file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio180251_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds the audio service unless already bound or binding, binds the
     * cache service, registers the three receivers and refreshes the seek bar. onServiceConnected
     * refreshes it again once binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with this action and BIND_AUTO_CREATE creates the service if it is not
            // already running.
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, which onStop balances with an unconditional
        // unbind.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves the playlist unless the manager is busy, cancels the cache sync, unbinds both
     * services, unregisters the receivers and drops cached views so they are looked up again on
     * return. It also stops the spinner and blinker and leaves the time visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Also see savePlaybackState() for more saving (called from onPause)

        if (playlistExpandable && !Audio180251_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        stopRefreshAnimation();
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load the saved playlist file, passing a maximum age in milliseconds. The
     * outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.action.LOAD", null, this, Audio180251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180251_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.action.SAVE", null, this, Audio180251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180251_playlist.json");
        Audio180251_PlaylistManager.setCurrentPlaylist(playlist);  // Handed over statically, not in the intent
        startService(intent);
    }

    /**
     * Background reconciliation of playlist rows with the cache service. For every url the cache
     * knows, it unmarks entries whose file is gone. With the audio service present it also starts
     * queued downloads and sets play states: only the current track of our session may be playing,
     * streaming or paused. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio180251 activity;

        /**
         * The audio service branch and the plain branch share the missing-file check; only the
         * first touches download and play states. The loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] ignored) {
            boolean modified = false;
            boolean storageReadable;
            boolean storageWritable;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (activity.playlist != null && cacheService != null) {
                storageReadable = NetworkUtils.isStorageReadable();
                storageWritable = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    boolean sameSession = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameSession)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (cacheService.contains(id)) {
                                CacheItem item2 = cacheService.getItem(id);
                                // Note missing file every time we sync cache
                                if (item2.cached) {
                                    boolean have_file = false;
                                    // When storage is not readable have_file stays false, so
                                    // cached entries get unmarked.
                                    if (storageReadable && (cacheService != null && id != null && id.length() > 0))
                                        have_file = new File(cacheService.getPath(id)).exists();
                                    if (!have_file) {
                                        cacheService.setCached(id, false);
                                        modified = true;
                                    }
                                }

                                // Start queued downloads or stop tracks that are no longer current
                                CacheState status = item2.state;
                                // Queued downloads are started only when storage is writable, and never for live
                                // streams or items that can't be cached.
                                if (storageWritable && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url,
                                                false,
                                                false);
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    // Any playing or streaming entry that is not the current track
                                    // of our session is marked STOPPED.
                                    if (!sameSession || !isCurrent) {
                                        cacheService.setStatus(id, CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // This runs even when the url had no cache entry, giving the current
                            // track the service's play state; a stopped service leaves it
                            // unchanged.
                            if (sameSession && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(id, CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        cacheService.setStatus(id, CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(id, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.url;
                            if (cacheService.contains(id)) {
                                CacheItem item2 = cacheService.getItem(id);
                                // Note missing file every time we sync cache
                                if (item2.cached) {
                                    boolean have_file = false;
                                    if (storageReadable && (cacheService != null && id != null && id.length() > 0))
                                        have_file = new File(cacheService.getPath(id)).exists();
                                    if (!have_file) {
                                        cacheService.setCached(id, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the sync changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object data) {
            Boolean modified = (Boolean) data;
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, or swaps
     * the playlist into the existing one. It restores the scroll row saved by savePlaybackState,
     * then honours a pending play when the service is stopped or paused on a different list.
     */
    private void updateRecyclerView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180251));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences scrollPosition = getPreferences(MODE_PRIVATE);
            if (scrollPosition != null) {
                int listIndex = scrollPosition.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlay && playlist != null && audioService != null) {
                boolean sameSession = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameSession)) {
                    playTrack(0);
                }
                pendingPlay = false;
            }
        }
    }

    /**
     * Hands the manager an expander with the playlist key and modes but no tracks, along with the
     * four track resource ids, and asks it to expand and then save. The EXPANDED or ERROR
     * broadcast stops the spinner started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180251_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio180251/playlist_555936_531164_180251";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio180251_PlaylistManager.setCurrentPlaylist(expander.build());  // Handed over statically, not in the intent
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180251_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180251_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180251_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180251_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180251_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the player
     * state and current index, in the activity's private preferences; updateRecyclerView reads the
     * row back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollY == -1)
                scrollY = 0;
            SharedPreferences scrollPosition = getPreferences(MODE_PRIVATE);
            if (scrollPosition != null) {
                SharedPreferences.Editor ed = scrollPosition.edit();
                if (ed != null) {
                    ed.putInt("listIndex", scrollY);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    // Return true if the device has a phone radio (or its type can't be determined)
    private boolean hasTelephony() {
        // A missing manager counts as having telephony, so the ringtone choice stays available.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists it only records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * A null action view restores the normal refresh icon, and any deferred start is cancelled.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
}
