/*
 * Shows a track list with play, pause, skip, seek, shuffle and repeat controls, and plays it
 * through a bound AudioService while AudioCacheService keeps track of downloaded copies. onStart
 * binds both services and registers the playback, playlist-manager and ringtone receivers, and
 * onStop saves, unbinds and unregisters them. An expandable playlist is loaded or expanded by
 * Audio180342_PlaylistManager through startService. The manager hands the list back through its
 * static current playlist and announces it by broadcast. Otherwise the list is built at once from
 * resource arrays. Shuffle and repeat modes persist in shared preferences and are copied to both
 * the local and the service playlists.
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

public class Audio180342 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds passes it
     * the activity and the fixed label "none".
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
    private static boolean firstRun = true;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Last non -1 background colour given to applyThemeColors, painted onto the controls bar.
     */
    private int controlsBackground;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirrors the cache service connection: set in onServiceConnected and cleared in
     * onServiceDisconnected of cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheListener cacheLoader;
    /**
     * Created each time the cache service connects and cancelled and dropped in onStop, so a sync
     * never outlives the started state that bound the service.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Records a refresh-animation request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found. It is saved across
     * recreation so a pending request survives rotation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true when the
     * playlist is expandable and is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager rather than built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Null until the menu is created with the refresh action, and null again when the menu drops
     * that action; start and stop of the animation check it.
     */
    private MenuItem refreshItem;
    /**
     * Starts at -1 and is only read here by the share fallbacks, which pass it to
     * StationNameResolver.resolve when no track text could be built.
     */
    int stationIndex = -1;
    /**
     * Context-menu group of a ringtone request (1 ringtone, 2 notification sound, 3 alarm sound)
     * that is waiting on a permission, or -1 when none is pending.
     */
    private int pendingType = -1;
    /**
     * Row position paired with pendingType; both are reset to -1 together whenever a permission
     * flow is granted, denied or cancelled.
     */
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast changes its text and shows it again
     * instead of building a new toast for each message.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance and compared against the
     * no_track string to decide when to blank the title.
     */
    private String statusText;
    /**
     * Colour for active controls: play, pause, skip buttons, time and title text, and the shuffle
     * or repeat indicator when that mode is on.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Dimmer colour for inactive indicators (shuffle off, repeat off); setThemeColor derives it
     * from themeColor through the toolbar theme, or copies themeColor when there is no theme.
     */
    private int tintColor = 0xdfffffff;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and reset in onStop, so onStart does not issue a second bind
     * while the first connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * True while the track info dialog is meant to be visible. Its OK button and cancel clear it.
     * It is saved with the instance, and when it is set at creation the playlist is reloaded with
     * a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The four flags below gate both which context-menu entries are added and whether the selected
     * action is carried out; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every tick of repeatingTask to alternate the current-time view between visible
     * and invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * and can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int rotation = -1;
    private boolean pendingScrollToCurrent;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    protected String getActivityType() { return "Audio"; }
    @Override
    protected String getActivityTitle() { return getString(R.string.Audio180342_activity_title); }
    @Override
    public String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean shouldShowAds() {
        // The decision is delegated to the shared static helper with this activity and the label
        // "none".
        return adHelper.isEnabled(this, "none");
    }
    @Override
    protected void setContentLayout() { setContentView(R.layout.audio_main); }

    /**
     * A value of -1 means no colour was supplied: the controls background is then left as it is,
     * and setThemeColor falls back to the toolbar theme's text colour.
     */
    @Override
    protected void applyThemeColors(int actionBarBackgroundColor, int actionBarPrimaryColor) {
        if (actionBarBackgroundColor != -1) {
            controlsBackground = actionBarBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackground);
            }
        }
        setThemeColor(actionBarPrimaryColor);
    }

    /**
     * Resolves themeColor and tintColor, then paints every control with them. With -1 and a
     * toolbar theme present, themeColor becomes the theme's text colour; with -1 and no theme it
     * keeps its previous value, 0xdfffffff at first. tintColor starts equal to themeColor and is
     * replaced by the theme's inactive variant when a toolbar theme exists. The shuffle and repeat
     * indicators get tintColor here, and the indicator update methods recolour them to reflect the
     * current modes once the service connects.
     */
    private void setThemeColor(int defaultColor) {
        if (defaultColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            themeColor = defaultColor;
        }
        // Without a toolbar theme the inactive tint is the same colour as the active one, so
        // indicators look the same whether on or off.
        tintColor = themeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    /**
     * Inflates the controls, wires click listeners, restores saved dialog and menu state, and then
     * starts a playlist load or builds the list directly. Theme colours are applied last, once the
     * inflated controls can be found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180342_activity_title);
        // The controls come from a ViewStub. With setInflatedId(View.NO_ID) the inflated root
        // keeps whatever id the music_controls layout gives it instead of taking the stub's id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The null checks let these cached fields be reused; updatePlayPauseButtons looks the
        // buttons up the same way if they are still null.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is dereferenced without a check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve RecyclerView scrolling performance
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean retrievingTrackInfo = false;
        // Nothing below reads savedInstanceState when it is null; fresh starts take defaults from
        // the field initialisers.
        boolean restoring = (savedInstanceState != null);
        if (restoring) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A non-null item here means a track info fetch was still running when the state was
            // saved; retrievingTrackInfo then forces a fresh playlist load below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                retrievingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title shown is put back on screen at once, before the service connects and
            // updateControls can supply a newer one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingScrollToCurrent = false;
        // If the manager is already loading, no second load is started; its result arrives later
        // through PlaylistManagerReceiver, which onStart registers. The expandable flags are
        // recomputed only on a fresh start, because a restore already brought back the saved
        // values.
        if (Audio180342_PlaylistManager.isLoading(this)) {
            if (!restoring) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180342_track_types,
                        R.array.Audio180342_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in flight shows the refresh spinner; if the menu does not exist yet,
            // startRefreshAnimation only records the request for onCreateOptionsMenu.
            if (Audio180342_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // Expandable lists go through the manager with a LOAD request. Fixed lists are
            // assembled right here from the four resource arrays and bound to the adapter without
            // any broadcast round-trip.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180342_track_types,
                    R.array.Audio180342_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // playlist is being loaded, when it's loaded we'll expand it
                long maxAgeMilliseconds = ((showingTrackInfo || retrievingTrackInfo) ? 0L :
                        DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // The expander carries the playlist key, an automatic expand mode, the persisted
                // shuffle and repeat modes, and this class name; build() yields the playlist that
                // the adapter then shows.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180342/playlist_555936_531164_180342";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                        R.array.Audio180342_track_files, R.array.Audio180342_track_titles,
                        R.array.Audio180342_track_descriptions, R.array.Audio180342_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                bindPlaylistAdapter();
            }
        }
        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes setThemeColor derive the colours from the toolbar theme. It runs after the
        // ViewStub inflation so that findViewById can reach the controls.
        setThemeColor(-1);
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. The permission is checked again directly rather than read
     * from resultCode. When granted, the pending ringtone request moves on to saveWithPermission,
     * which may still ask for storage permission. When refused, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveWithPermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the track info dialog fields and the menu flags that onCreate reads back. The scroll
     * offset is read live only while the dialog is showing; otherwise the key is omitted and
     * restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is in progress, so its presence on restore tells
        // onCreate that a fetch was interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewObj != null) {
                trackInfoScrollY = scrollViewObj.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with a START intent and player type 0, binds AudioCacheService, and
     * registers three receivers. The receiver fields are null after onStop, so each start
     * registers fresh receivers, and the null checks prevent double registration. updateControls
     * runs before the service has connected, so at this point it only disables the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind request while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this,
                    AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it on every stop, keeping
        // the calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // With no connected service yet, this disables the seek bar until onServiceConnected calls
        // updateControls again.
        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only for expandable lists. If the manager reports EXPANDED, the list is expanded again
     * from resources; if it reports SAVED, the saved file is reloaded with a one-day max age. Any
     * other status leaves the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180342_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the scroll row, player state and current track in the activity preferences so
     * bindPlaylistAdapter can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless a save is already running. It then cancels the cache sync,
     * unbinds both services and unregisters the receivers. Nulling titleView and seekBar makes the
     * next updateControls look the views up again and reset the title from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio180342_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a check, relying on the unconditional bind in onStart.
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info fetch and stops the blink task so neither keeps working for a
     * destroyed activity. audioService is dropped so later callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (repeatingTask != null) {
            repeatingTask.stop();
        }
        audioService = null;
    }

    /**
     * Keeps the share action as an always-shown icon when showShareAction is set, and otherwise
     * removes it. The refresh item is kept only when needRefreshAction is set. An animation
     * requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured so startRefreshAnimation and stopRefreshAnimation can swap its
        // action view later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Called each time the menu opens. It checks the submenu entry that matches the persisted
     * shuffle mode and repeat mode, so the menu always reflects the stored preferences rather than
     * earlier taps.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Only SEQUENTIAL maps to "off"; any other shuffle mode checks the "on" entry.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedItem = submenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    // default is placed above case OFF, so any unlisted mode also checks the "off"
                    // entry.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = submenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // Delegates scrolling to the adapter's static helper, passing whether the service
                // is playing this list.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingPlaylist(), audioService, layoutManager);
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion, so
                // bindPlaylistAdapter can scroll back to it.
                savePosition();
                refreshPlaylist();
                analyticsEventName();
                getString(R.string.Audio180342_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180342");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // Builds share text in this order. If the service has a prepared track, "listening to"
            // plus the now-playing text is used, unless that text is empty or equals the no_track
            // string; then the item URL is appended when shouldShareUrl allows it. Otherwise the
            // local current track is described. If the text is still empty, the station name from
            // stationIndex is used. Example: now-playing "Song A" with a shareable URL gives the
            // listening_to string for "Song A", a space, and then the URL.
            case R.id.share:
                String trackInfo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, titleText);
                    }
                    AudioItem metadata = audioService.getCurrentItem();
                    if (metadata != null && metadata.shouldShareUrl()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += metadata.url;
                    }
                }
                else {
                    // An index of -1 means no track is current, so describeTrack is skipped and
                    // the station fallback may apply.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInfo = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            StationNameResolver.resolve(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                result = true;
                break;
            // A null message means the menu change shows no toast. result stays false here, so
            // super.onOptionsItemSelected also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a playlist exists; without one they fall through to
            // super with result false.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 shows track details and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the fetch, clears the item and removes
     * the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Managed dialogs are created once and then reused until removed, so this view
                // persists between showings and onPrepareDialog refills it each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Dialog alertDialog = builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alertDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the view. For dialog 3 it starts the
     * metadata fetch, so showing dialog 3 with trackInfoItem set is what triggers a fetch. Both
     * fetch paths end by removing dialog 3 and showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // When showingTrackInfo is false or the view is missing, the dialog keeps whatever it
            // showed last.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section (artist, album, year, stream status, description) follows one rule:
                // the heading, the divider line and the text are shown when the value is
                // non-empty, and all three are set to GONE when it is null or empty.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // trackInfoScrollY is 0 for freshly fetched info and the saved offset
                        // after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            AudioItem itemToFetch = trackInfoItem;
            if (itemToFetch != null) {
                // Live streams are fetched from their URL with RemoteTrackInfoTask2. A URL equal
                // to the last one that returned invalid HTML is not fetched again, and empty
                // metadata is shown at once instead.
                if (itemToFetch.type.isLiveStream()) {
                    if (isDifferentFromLastBad(itemToFetch.url)) {
                        trackInfoItem = itemToFetch;
                        final AudioItem fi = itemToFetch;
                        RemoteTrackInfoTask2.DownloadListener2 callback2 = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onError(String html, int code) {
                                // Codes -1 and -3 mean invalid html: the URI is not fetched again,
                                // and empty metadata is shown.
                                if (code == -1 || code == -3) {
                                    lastBad7Html = fi.url;
                                }
                                // showTrackInfo posts its UI work to the handler, so the callbacks
                                // may arrive on any thread.
                                showTrackInfo(fi, TrackMetadata2.empty());
                            }

                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 trackMetadata2) {
                                // A null result is treated like an empty one, so the dialog still
                                // opens with the item's own title and description.
                                if (trackMetadata2 == null) {
                                    trackMetadata2 = TrackMetadata2.empty();
                                }
                                showTrackInfo(fi, trackMetadata2);
                            }
                        };
                        RemoteTrackInfoTask2 task2 =
                                new RemoteTrackInfoTask2(callback2);
                        trackInfoTask = task2;
                        task2.execute(itemToFetch.url);
                    }
                    else {
                        showTrackInfo(itemToFetch, TrackMetadata2.empty());
                    }
                }
                else {
                    // Non-stream items read tags from the file itself: assets go through
                    // AssetInfoTask with an AssetFileDescriptor, and other URLs through
                    // RemoteTrackInfoTask. Both report to the same listener.
                    trackInfoItem = itemToFetch;
                    final AudioItem fi = itemToFetch;
                    MetadataListener callback2 = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // The tags fill the artist, album and year sections and the stream
                            // section stays blank. Without tags only the item's own title shows.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            // Example: metadata title "Intro" gives "Intro"; a null metadata or an
                            // empty title falls back to the item's title. Fields taken from
                            // metadata may be null, and onPrepareDialog hides those sections just
                            // as it does for empty strings.
                            trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : fi.title;
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = fi.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // Dialog 3 was removed above, so the progress dialog is gone before
                            // the details dialog appears.
                            showDialog(2);
                            AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    if (itemToFetch.isAsset()) {
                        AssetInfoTask task3 = new AssetInfoTask(callback2);
                        trackInfoTask = task3;
                        try {
                            String uri = itemToFetch.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example folder "music" and url "a.mp3" open "music/a.mp3", while a
                            // null or empty folder uses the url unchanged.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + '/' + uri;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch then clears the fetch state and, on the UI
                            // thread, replaces the progress dialog with an error message naming
                            // the track.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task3.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                final AudioItem item2 = itemToFetch;
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                new AlertDialog.Builder(Audio180342.this)
                                                        .setMessage(getString(R.string.local_track_error_message,
                                                                item2.title))
                                                        .create()
                                                        .show();
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task3 = new RemoteTrackInfoTask(callback2);
                        trackInfoTask = task3;
                        task3.execute(itemToFetch.url);
                    }
                }
            }
            else {
                // Reached when dialog 3 is prepared with no item to fetch. The error is posted so
                // it runs after the current prepare call has returned.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    new AlertDialog.Builder(Audio180342.this)
                                            .setMessage(getString(R.string.track_info_error_message))
                                            .create()
                                            .show();
                                }
                            }
                    );
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Returns "audio_event": "Audio" in lower case followed by "_event".
     */
    private static String analyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts the service, so the data is already in place when the service handles the
     * request. Completion is announced with the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.action.SAVE",
                null, this, Audio180342_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
                "Audio180342_playlist.json");
        Audio180342_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Gives the manager a playlist shell built from the key, automatic expand mode and the current
     * modes, with no tracks. The manager gets the resource ids of the files, titles, descriptions
     * and types to expand into it, and is asked to save afterwards. The application context is
     * used for the intent, and the result comes back as PLAYLIST_EXPANDED or as an ERROR status.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio180342_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180342/playlist_555936_531164_180342";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio180342_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180342_track_files);
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180342_track_titles);
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180342_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180342_track_types);
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
                "Audio180342_playlist.json");
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The saved file is loaded subject to the max age. The manager replies with PLAYLIST_LOADED,
     * or with PLAYLIST_NOT_LOADED, which makes the receiver expand the list from resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.action.LOAD",
                null, this, Audio180342_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
                "Audio180342_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on the first call and later only swaps in the new playlist, keeping one
     * adapter for the view. It then scrolls to the row saved by savePosition, defaulting to 0.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180342));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingScrollToCurrent && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback of row 0 starts only when the service is stopped, or paused on a
                // different playlist; a paused track of this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                pendingScrollToCurrent = false;
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, which means no row is fully visible (for example an
     * empty list), is stored as 0. Also saves the player state name and the current index. These
     * go to the activity's own preferences file, separate from the named file getPrefs uses for
     * the modes. commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. Any component that opens the
     * same name sees the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because getString is given "OFF" as its default, mode is null only when getPrefs returns
     * null; the playlist, the service and then OFF are the fallbacks in that order. valueOf throws
     * IllegalArgumentException if an unknown name was stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for shuffle. The key is PLAYLIST_MODE and the default is
     * SEQUENTIAL; the fallbacks are the playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The group id encodes the action and the item id encodes the row position;
     * onContextItemSelected decodes both. Groups: 6 track info, 1 ringtone (phone devices only), 2
     * notification sound, 3 alarm sound, 4 share. Invalid positions get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem metadata = playlist.getItem(position);
            if (metadata != null) {
                menu.setHeaderTitle(metadata.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets a generic header and the permitted ringtone and share
                // entries, but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The position comes back from the item id and the action from the group id; an id of -1 is
     * ignored. Every handled group returns true even when nothing was done, so super receives only
     * unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean result = false;
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow: if system settings are writable the request goes
                // straight to saveWithPermission, otherwise the write-settings screen is requested
                // first. The group number is kept as pendingType and later doubles as the storage
                // permission request code.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        String trackInfo;
                        // The share text comes from describeTrack; a missing playlist or item
                        // shows an error toast and sends nothing.
                        if (playlist != null) {
                            AudioItem metadata = playlist.getItem(position);
                            if (metadata != null) {
                                trackInfo = describeTrack(metadata);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to,
                                            StationNameResolver.resolve(this, stationIndex));
                                }
                            }
                            else {
                                trackInfo = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                            trackInfo = null;
                        }
                        if (trackInfo != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the item is stored here; showDialog(3) leads to
                            // onPrepareDialog, which starts the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Groups 11 and 12 download a downloadable, non-stream item through the bound
                // cache service, or by a DOWNLOAD intent when it is not connected. Group 11 asks
                // for playback as well: AUTOPLAY true in the intent form and a true third argument
                // in the bound call. Group 12 passes false for both.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getString(R.string.Audio180342_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180342");
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                // A download can be cancelled only through the bound cache service; with no
                // connection this does nothing.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    result = true;
                    break;
                case 14:
                    playTrack(position);
                    analyticsEventName();
                    getString(R.string.Audio180342_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180342");
                    result = true;
                    break;
                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getString(R.string.Audio180342_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180342");
                    result = true;
                    break;
                // Pause (16) and stop (17) act only when the service is playing this playlist and
                // the chosen row is its current track; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    result = true;
                    break;
                // The current row of the playing list is seeked to 0 and its cached progress
                // reset. For other rows only the cached progress is reset, which needs the cache
                // service. The list is redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Removes the cached copy through the bound service, or by a DELETE intent when
                // the service is not connected.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI",
                                        audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }
        return result || super.onContextItemSelected(item);
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen, as judged by
     * isSamePlaylist. Many controls use it to tell whether they drive the service or only the
     * local list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path the service gives for that uri.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local list, shuffling it when the mode is SHUFFLE, and then to the
     * service's list. The service list is shuffled only when its order differs from the local one,
     * so a list that already matches is not given a second, different order. Switching to
     * SEQUENTIAL changes only the mode field and reorders nothing here. The mode is then
     * persisted, and the toast is shown when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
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
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, the local list through its field; both are
     * updated so whichever one plays next uses it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
     * other value reset the shuffle icon and tint it with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SHUFFLE:
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon.
     * Active modes take themeColor and OFF takes tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getString(R.string.Audio180342_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180342");
        }
    }

    /**
     * Play attaches the local playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service when it plays this list; otherwise they only
     * move the local current index and redraw the rows, without starting playback. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getString(R.string.Audio180342_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180342");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name = null;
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
     * One listener serves both buttons and decides by the which argument; the back key or an
     * outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    /**
     * Remembers the request, then explains it. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes the flow. Any other button or a
     * cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse(
                                        "package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Storage permission is needed before a ringtone can be set. When it is missing, a rationale
     * dialog or a direct request follows, with pendingType (1, 2 or 3) as the request code so
     * onRequestPermissionsResult can map the answer back. When granted, the matching
     * RingtoneManager type is applied at once and the pending pair is cleared.
     */
    private void saveWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio180342.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingType);
            }
        }
        else {
            switch (pendingType) {
                case 1:
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 equal the pending ringtone type. An empty grantResults, which happens
     * when the request is interrupted, counts as a denial. The pending pair is cleared after every
     * result, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused, and the plain
     * ringtone type is refused on devices without telephony. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back through SetRingtoneReceiver's
     * actions.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
                else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the refresh item exists, its action view becomes the progress layout; otherwise only the
     * request is recorded for onCreateOptionsMenu to honour.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The request flag is cleared in both cases, so a request recorded before the menu existed is
     * dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The fetch state is cleared at once, on whatever thread the callback ran. The dialog work is
     * posted to the UI thread: remove the progress dialog, fill the fields, reset the scroll and
     * show dialog 2. The log label depends on the URL: callbacks that set lastBad7Html before
     * calling here are logged as invalid.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            updateTrackInfo(item, metadata);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            if (isDifferentFromLastBad(item.url)) {
                                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                            }
                            else {
                                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                            }
                        }
                    }
            );
        }
    }

    /**
     * Null metadata, or the object returned by TrackMetadata2.empty() compared by reference, gives
     * the item title and a blank stream section. Otherwise a song title is appended after a blank
     * line; for example item "Radio X" and song "Tune" give "Radio X", an empty line, then "Tune".
     * The stream section lists online or offline status (online != 0 means online), current and
     * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * cleared.
     */
    private void updateTrackInfo(AudioItem metadata, TrackMetadata2 tm) {
        if (tm == null || tm == TrackMetadata2.empty()) {
            trackInfoTitle = metadata.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            if (tm.getSongTitle().length() > 0) {
                trackInfoTitle = metadata.title + nl + nl + tm.getSongTitle();
            }
            else {
                trackInfoTitle = metadata.title;
            }
            String currentListenerText =
                    (tm.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            trackInfoShoutcast = currentListenerText + nl +
                    getString(R.string.metadata_current_listeners, tm.currentListeners,
                            tm.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners,
                            tm.peakListeners) +
                    nl +
                    getString(R.string.metadata_max_listeners, tm.maxListeners) +
                    nl +
                    getString(R.string.metadata_bitrate, tm.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = metadata.description;
    }

    /**
     * Also returns true when the TelephonyManager is unavailable; only an explicit PHONE_TYPE_NONE
     * counts as a non-phone device.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Every 1000 ms while the service is playing, copies its position to the seek bar and the time
     * label, and reschedules itself only while playback continues. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackIndex = audioService.getPosition();
                    if (trackIndex != -1) {
                        seekBar.setProgress(trackIndex);
                        setCurrentTime(TimeFormatter.format(trackIndex));
                    } else {
                        seekBar.setProgress(trackIndex);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connection it takes the service from the binder's serviceReference, marks it bound,
     * refreshes the controls and starts blinking if paused. It then reconciles playlists: a
     * service with no or an empty playlist is given this one; a service already holding the same
     * playlist is adopted, so both sides share one object. Finally the indicators are redrawn from
     * the persisted modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After this assignment the screen and the service share the same object, so
                    // track changes made by the service show up in this list directly.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingScrollToCurrent) {
                    playTrack(0);
                    pendingScrollToCurrent = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service reference is stored, a save under the Audio180342_cache.dat
     * name is queued, and a new CacheSyncTask is started; each reconnection starts another task
     * and replaces the field.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueSave("Audio180342_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio180342.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Sets the local index, then looks up the row's item through the adapter. Nothing plays when
     * the adapter has no item or no service is connected. The play intent carries the index;
     * titleView is nulled so the next updateControls sets the title from the service. If the
     * service is not bound, the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setShouldResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
                startService(playIntent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    int bindFlags = Context.BIND_AUTO_CREATE;
                    bindService(playIntent, serviceConnection, bindFlags);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Looks up the seek bar afresh on each call. The bar is enabled only when the service plays
     * this list; a prepared track sets its maximum to the duration, sets the title if titleView is
     * null, updates both times and schedules progressRunnable while playing. An unprepared track
     * resets progress to 0. The play and pause buttons follow the service's playing state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackIndex = audioService.getPosition();
                    if (trackIndex != -1) {
                        seekBar.setProgress(trackIndex);
                        setCurrentTime(TimeFormatter.format(trackIndex));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int position,
                                                          boolean fromUser) {
                                // Only user drags seek the service; programmatic setProgress calls
                                // from progress updates report fromUser false and do not seek
                                // back.
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(position);
                                    }
                                    setCurrentTime(TimeFormatter.format(position));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and the service holds
     * this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved and
     * restored with the instance.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Blinking runs only while paused; the service connection, the PLAYLIST_LOADED handler and the
     * Paused state start it.
     */
    private void startBlink() {
        if (repeatingTask != null) {
            repeatingTask.start();
        }
    }

    /**
     * Stopping also forces the time label visible so it does not stay hidden mid-blink; nothing
     * happens if that label was never found.
     */
    private void stopBlink() {
        if (repeatingTask != null && currentTimeView != null) {
            repeatingTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time view while playback is paused
    private RepeatingTask repeatingTask = new RepeatingTask(new Runnable() {
        // Each tick applies the current blinkVisible value and then flips it, so the time label
        // alternates between visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds a title followed by whichever of artist, album and year are present, in parentheses
     * and separated by commas. Example: title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)". A shareable URL is appended after a space. An item without a title uses
     * its URL alone. The result is always wrapped in the listening_to string, even when it is
     * empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                trackInfo = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += audioItem.artist;
                        if (hasAlbum) {
                            trackInfo += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + audioItem.year;
                        }
                    }
                    else if (hasAlbum) {
                        trackInfo += audioItem.album;
                        if (hasYear) {
                            trackInfo += ", " + audioItem.year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += audioItem.year;
                    }
                    trackInfo += ")";
                }
                if (audioItem.shouldShareUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.url;
                }
            }
            else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    trackInfo = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * The trackInfo fields back dialog 2 and are saved and restored with the instance so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched, or null when no fetch is running.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch, held so it can be cancelled from the progress dialog or onDestroy.
     */
    Cancelable trackInfoTask;
    /**
     * Last stream URL whose info page returned invalid HTML; volatile so a write on one thread is
     * seen by readers on another.
     */
    volatile String lastBad7Html;

    /**
     * A null URL returns false, so it is treated like a known bad URL: no fetch is made and empty
     * info is shown.
     */
    private boolean isDifferentFromLastBad(String currentHtml) {
        return (currentHtml != null && !currentHtml.equals(lastBad7Html));
    }

    /**
     * Every broadcast is ignored unless the service is playing this list, so playback of another
     * list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or an
                // unknown name. Preparing resets the time and shows the new title. Playing
                // refreshes all controls. Paused starts blinking. Stopped resets the time and
                // blanks the title unless it already shows no_track. Every state change then
                // redraws the rows.
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleText =
                            intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. A text that arrives after playback
                    // stopped is blanked unless the title already shows no_track.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                    setTrackTitle(titleText);
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles results of the playlist manager requests started by loadPlaylist, refreshPlaylist
     * and savePlaylist. The new list is picked up from the manager's static current playlist, not
     * from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old local one; it is also true when the service has no
                // list at all.
                boolean wasPlaying =
                        (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The persisted shuffle and repeat modes override those stored in the loaded list.
                // The list is then synced with the service, bound to the adapter and saved
                // straight away; a list the service was playing is handed to it.
                Playlist loadedPlaylist = Audio180342_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaybackState(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays instead.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED but not saved here, since refreshPlaylist asked the
                // manager to save after expanding; the spinner stops in any case.
                boolean wasPlaying =
                        (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio180342_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaybackState(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {}
            else if ("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; valueOf throws if the status string
                // names no PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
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
     * Points the audio service at a freshly loaded or expanded playlist and carries the service's
     * current track and playback state over to it. Callers assign the `playlist` field to the new
     * list first, so the equals check compares against that list.
     */
    private void restorePlaybackState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // Callers have already assigned the playlist field to newPlaylist, so this
                // compares the service's list with the new one; when they are equal, only the
                // player state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A list with a different identity is left alone: the method returns before
                    // attaching anything to the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the new list is searched by item, then by URL. Example: the
                    // service is at 3 but now plays the item at 5 of the new list, so 5 is chosen.
                    // An index not found or invalid leaves the new list's own index.
                    int trackNumber = servicePlaylist.getCurrentIndex();
                    if ((trackNumber == -1) ||
                            (!AudioItem.sameTrack(servicePlaylist.getItem(trackNumber),
                                    audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackNumber = newPlaylist.indexOf(currentItem);
                            if (trackNumber == -1) {
                                trackNumber = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            trackNumber = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackNumber)) {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                // The state is copied so savePosition later stores the name of the service's real
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list is attached even when the service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each row's cache entry with the files on storage and the service's playback, and
     * reports through a Boolean whether any entry changed. activity must be assigned before
     * execute, because doInBackground reads its fields at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio180342 activity;

        @Override
        protected final void onPostExecute(Object o) {
            // Unboxes the result of doInBackground; a cancelled task skips the redraw.
            boolean repaint = (Boolean) o;
            if (!isCancelled()) {
                if (repaint) {
                    RecyclerView list = activity.recyclerView;
                    if (list != null) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean repaint = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // cacheAvailable gates whether cached files may be trusted, and downloadAllowed
                // gates resuming queued downloads.
                boolean cacheAvailable = NetworkUtils.isStorageReadable();
                boolean downloadAllowed = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the current item is AudioItem.empty();
                    // isCurrentItem is acted on below only together with playingPlaylist.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int nbrTracks = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < nbrTracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            boolean wasCached = false;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // An entry marked cached is cleared when storage cannot be read or
                                // its file no longer exists.
                                if (item.cached && !(cacheAvailable && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    wasCached = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // Queued downloads are resumed only when storage is writable and
                                // the item is a downloadable, non-stream track.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        wasCached = true;
                                    }
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, or PAUSED;
                            // wasCached becomes true whenever this row's entry changed.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        wasCached = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        wasCached = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    wasCached = true;
                                }
                            }
                            repaint = (repaint || wasCached);
                        }
                    }
                }
                else {
                    // Without a bound player only the cached flags are checked against storage.
                    int nbrTracks = activity.playlist.size();
                    for (int i = 0; i < nbrTracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(cacheAvailable && activity.cacheFileExists(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                repaint = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                repaint = false;
            }
            // The flag is boxed for onPostExecute, which casts it back to Boolean.
            return new Boolean(repaint);
        }

        @Override
        protected final void onCancelled() {

        }
    }
}
