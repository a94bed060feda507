/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * a seek bar, and drives playback by starting Intents on AudioService and per-track caching
 * through AudioCacheService. onCreate either builds the playlist directly from resource arrays or
 * asks Audio180328_PlaylistManager to load or expand it. The manager's broadcasts reach
 * PlaylistManagerReceiver, which installs the new list, reconciles it with the service's playlist
 * and redraws the rows. onStart binds both services and registers three receivers, and onStop
 * undoes each of those steps, so the two must stay paired. Service broadcasts then drive the seek
 * bar, title text, play/pause buttons and the blinking paused time, while shuffle and repeat modes
 * are kept in shared preferences and copied onto both the local and the service's playlist.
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

public class Audio180328 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Name handed to cacheService.queueSave each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio180328_cache.dat";

    /**
     * Ids for the managed dialog API. DIALOG_INFO is the track info sheet filled in
     * onPrepareDialog. DIALOG_TRACK_INFO_PROGRESS is the spinner whose onPrepareDialog starts the
     * metadata fetch, and that fetch later removes it and shows DIALOG_INFO.
     */
    public static final int DIALOG_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Extra key naming the playlist JSON file. Load, expand and save requests all send
     * "Audio180328_playlist.json" under it, so they read and write the same file.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";

    // Instance State
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Each key in this block is written in onSaveInstanceState and read back in the icicle branch
     * of onCreate. A value added to one side must be added to the other, or it is lost across a
     * configuration change.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_DESCRIPTION_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Actions for the intents started on Audio180328_PlaylistManager. Its replies come back as the
     * PLAYLIST_* broadcasts that onStart registers PlaylistManagerReceiver for.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.action.EXPAND";

    /**
     * Keys in the getPrefs store. Each holds an enum constant name that getShuffleMode and
     * getRepeatMode turn back with valueOf, so renaming a ShuffleMode or RepeatMode constant makes
     * a previously stored value fail to parse.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * The first three codes serve both as pendingPermissionType values and as requestPermissions
     * request codes, so onRequestPermissionsResult can tell the sound type from the code alone.
     * The value 50 only marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int PERMISSION_REQUEST_FOR_USE_AS_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_USE_AS_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_FOR_USE_AS_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_REFERRER = 50;

    // Context menu groups
    private static final int GROUP_ID_FOR_USE_AS_RINGTONE = 1;
    /**
     * The group id selects the action in onContextItemSelected, while each menu item's own id
     * carries the playlist position. onCreateItemContextMenu adds only the describe, ringtone,
     * notification, alarm and share groups; the remaining groups are still handled whenever items
     * carrying them arrive.
     */
    private static final int GROUP_ID_FOR_USE_AS_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_FOR_USE_AS_ALARM_SOUND = 3;
    private static final int GROUP_ID_DESCRIBE = 6;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_START = 14;
    private static final int GROUP_ID_START_FROM_CACHE = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_START_FROM_BEGINNING = 18;
    private static final int GROUP_ID_CACHE_AND_PLAY = 11;
    private static final int GROUP_ID_CACHE_ONLY = 12;
    private static final int GROUP_ID_CACHE_CANCEL = 13;
    private static final int GROUP_ID_CLEAR_CACHE = 19;

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdHelper appGate = new MivorioActivity.AdHelper();

    /**
     * Background painted on the music controls; changed only when applyThemeColors receives a
     * value other than -1.
     */
    private int backgroundColor;
    /**
     * Text last put in the title view. It is kept in the saved state and compared with the "no
     * track" string by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Set by serviceConnection once the bind completes and cleared in onDestroy. Before the bind
     * it is null, so most paths test it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, null until cacheConnection connects. While it is null, the cache
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Worker that reconciles cache entries after the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or by the metadata
     * callback in onPrepareDialog, saved and restored with the instance state, and read whenever
     * DIALOG_INFO is prepared. trackInfoScrollY is the description's scroll offset, reapplied
     * after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable so that, after recreation, onCreate can see that a fetch was interrupted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch in progress. The progress dialog's cancel listener and onDestroy cancel it.
     */
    Cancelable trackInfoTask;
    /**
     * Kept in the saved state; isNewBadHtml compares stream URLs against it so that the URL is not
     * queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * chooses between the load path and a direct build in onCreate, enables saving in onStop and
     * enables reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the service connection start track 0. onCreate resets it on every
     * creation.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null while the menu is not built or the refresh
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null, so that onCreateOptionsMenu
     * can show the spinner once the item exists. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is populated until it is dismissed. When restored as
     * true, onCreate reloads the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Id handed to StationNameResolver when there is nothing else to share.
     */
    int shareFallbackId = -1;
    /**
     * Remember which sound type and which playlist position a "use as" request is for while the
     * write-settings screen and the storage permission dialogs are pending. A value of -1 in
     * either means nothing is pending, and each completion, refusal or cancel resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated mode toggles replace the text instead of
     * queuing another toast each time.
     */
    private Toast toast = null;
    /**
     * ARGB default of white at alpha 0xdf (about 87 percent), used until applyThemeColors computes
     * theme colors. activeColor marks transport controls and enabled modes; inactiveColor marks
     * modes that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding marks a bind
     * already requested, so onStart does not issue a second bind before the first one connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink, flipped on each blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Handler of the thread that constructs the activity, used to post dialog changes from the
     * fetch callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean shouldShowAds()
    {
        return appGate.isEnabled(this, "none");
    }

    @Override
    protected String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Audio180328_activity_title);
    }

    /**
     * A backgroundColor of -1 keeps the current background. Because -1 is also the int value of
     * 0xFFFFFFFF, opaque white cannot be requested through this parameter. The toolbar color is
     * then passed to the private overload, which recolors the controls.
     */
    @Override
    protected void applyThemeColors(int backgroundColor, int toolbarColor)
    {
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;
            // The cast expects the controls inflated in onCreate to have a LinearLayout root
            // carrying the music_controls id; if the view is missing, the background step is
            // skipped.
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null)
                topLayout.setBackgroundColor(this.backgroundColor);
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. Otherwise the row is
        // played through playTrack and a Play event is logged.
        if (position >= 0)
        {
            playTrack(position);

            getEventKey();
            getString(R.string.Audio180328_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180328");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each item's id is the row position, which onContextItemSelected reads back with
        // getItemId, and the group picks the action. With the field defaults (ringtone,
        // notification and alarm off, share on), a row holding an item gets a header with its
        // title, a track info entry and a share entry.
        if (playlist != null && playlist.isValidIndex(position))
        {
            /*
                Long-pressed item
            */
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_DESCRIBE,
                        position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is offered only where hasPhoneRadio reports a phone radio, which matches
            // the refusal in setItemAsSound.
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(GROUP_ID_FOR_USE_AS_RINGTONE,
                        position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(GROUP_ID_FOR_USE_AS_NOTIFICATION_SOUND,
                        position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(GROUP_ID_FOR_USE_AS_ALARM_SOUND,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GROUP_ID_SHARE,
                        position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setActivityTitle(R.string.Audio180328_activity_title);

        // Show the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout. Those present send their clicks to onClick,
        // which switches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes never alter its own dimensions,
        // so row updates need no full relayout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state holds an item whose info was still being fetched.
        // Together with showingTrackInfo, it decides the playlist age limit below.
        boolean retryGettingTrackInfo = false;
        if (icicle != null)
        {
            showingTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = icicle.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem =
                    (AudioItem) icicle.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                retryGettingTrackInfo = true;
            trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(TRACK_INFO_DESCRIPTION_SCROLL_Y, 0);
            statusText = icicle.getString(STATUS_TEXT);
            // Restores the title at once, before the service connects and sends fresh status.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = icicle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;

        // Load the playlist
        if (!Audio180328_PlaylistManager.isLoading(this))
        {
            // A new load or a static build happens only when the playlist manager is not already
            // loading. Otherwise PlaylistManagerReceiver installs the list when the manager
            // reports back.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio180328_track_types, R.array.Audio180328_track_files);
            if (playlistExpandable)
            {
                /*
                    Expandable Playlist
                */
                needRefreshAction = true;
                // The default age limit is DateUtils.DAY_IN_MILLIS (86,400,000 ms). With the info
                // dialog open or a fetch to retry, 0 is passed instead. The reply is
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver answers the latter with
                // expandPlaylist.
                long maxPlaylistAgeInMilliSecs = 0L;
                if (!showingTrackInfo && !retryGettingTrackInfo)
                {
                    maxPlaylistAgeInMilliSecs = DateUtils.DAY_IN_MILLIS;
                }
                requestPlaylistLoad(maxPlaylistAgeInMilliSecs);
            }
            else
            {
                /*
                    Static Playlist
                */
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180328/playlist_555936_531164_180328";
                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio180328_track_files,
                        R.array.Audio180328_track_titles,
                        R.array.Audio180328_track_descriptions,
                        R.array.Audio180328_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        }
        else
        {
            // Playlist is loading
            if (icicle == null)
            {
                // Without saved state, the expandable and refresh flags are recomputed from the
                // resources. With saved state, the restored values stay as they are.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio180328_track_types, R.array.Audio180328_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is requested only while the manager is expanding. If the menu does not
            // exist yet, showRefreshSpinner defers it through startProgressWhenReady.
            if (Audio180328_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        // Set the volume to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Enable Ads
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation
        Display dsp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dsp != null)
        {
            lastRotation = dsp.getRotation();
        }

        // Passing -1 makes the private overload take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A requestedColor of -1 uses the toolbar theme's text color when that theme attribute
     * resolves, and otherwise keeps the existing activeColor; any other value becomes activeColor
     * directly. inactiveColor is derived from activeColor through ThemeUtils when the theme
     * resolves, and otherwise equals it. Transport buttons and time texts get activeColor.
     */
    private void applyThemeColors(int requestedColor)
    {
        if (requestedColor == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            activeColor = requestedColor;
        }
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        // The indicators are painted inactive here; a later updateModeIndicators repaints each one
        // for its current mode.
        ImageView indicatorButton =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
            indicatorButton.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null)
            indicatorButton.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * The adapter is created once, with this activity as context, click listener and context menu
     * listener; later calls only swap its playlist. The scroll position comes from "listIndex" in
     * the activity's own getPreferences store, which savePlaybackState writes. It does not come
     * from the getPrefs store.
     */
    private void refreshList()
    {
        // Refresh the adapter
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio180328));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int topIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(topIndex);
            }
            // A pending refresh starts track 0 only when the service is stopped, or is paused on
            // another playlist. For example, a service paused on this same playlist keeps its
            // track. Once this check runs, refreshPending is cleared whichever way it went.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean matchingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingList))
                    playTrack(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Stores the text in statusText and looks the view up lazily, because onStop and playTrack
     * drop the cached reference.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    /**
     * A named store, separate from the getPreferences store used for the list position, that holds
     * the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name wins, and SEQUENTIAL's name is the default when the key is absent.
     * Enum.valueOf either returns a constant or throws IllegalArgumentException, so the playlist,
     * service and SEQUENTIAL fallbacks are reached only if getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Called after a new playlist is installed or the service connects, so the indicators show the
     * stored modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareMenuEnabled, the share action is pinned to the action bar with its icon;
        // otherwise the item is removed from the menu.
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
        // The refresh item is kept only while needRefreshAction is set. Its reference lets
        // showRefreshSpinner swap in a progress view, and a spinner requested before the menu
        // existed is shown now. Otherwise refreshMenuItem is nulled, so spinner calls fall back to
        // the flag.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Before each display, the submenu entries matching the current modes are checked. Any shuffle
     * mode other than SEQUENTIAL shows as on, and OFF or an unlisted repeat mode checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingCurrentPlaylist(), audioService, layoutManager);
                handled = true;
                break;

            // Saving the scroll position and current index before expandPlaylist keeps them in
            // preferences while the manager rebuilds the list. The spinner started by
            // expandPlaylist stays until a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with
            // status ERROR_EXPANDING.
            case R.id.refresh:
            {
                // Save the current track index and top visible index
                savePlaybackState();

                expandPlaylist();

                getEventKey();
                getString(R.string.Audio180328_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180328");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            // Repeat entries act only when a playlist exists; with none, the item falls through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.share:
            {
                // The text comes from the first source that yields something. First is the
                // service's now-playing text, unless it is the "no track" string, plus the item
                // URL when shouldShareUrl allows. Next is buildTrackLabel for the playlist's
                // current item, then the station name for shareFallbackId. For example, a prepared
                // service playing "Song A" without URL sharing shares the listening_to string
                // filled with "Song A".
                String message = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl())
                    {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            StationNameResolver.resolve(this, shareFallbackId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // These cases return false, so super.onOptionsItemSelected still runs after the mode
            // has changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes through a service intent, like the other transport actions, rather than a
            // direct call on the bound service.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        // The item id is the playlist position set in onCreateItemContextMenu, and -1 goes
        // straight to the superclass. Recognised groups report the item as handled; unknown groups
        // return the superclass result instead.
        int id = item.getItemId();
        if (id != -1)
        {
            switch (item.getGroupId())
            {
                case GROUP_ID_FOR_USE_AS_RINGTONE:
                {
                    // Use as ringtone
                    if (ringtoneEnabled)
                    {
                        // The three sound entries run a chain. Without the write-settings right,
                        // the user is first sent to the system screen, and onActivityResult then
                        // continues with the storage permission step. With the right, the storage
                        // step runs now. setItemAsSound is reached only when both rights are
                        // granted.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(PERMISSION_REQUEST_FOR_USE_AS_RINGTONE, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_USE_AS_RINGTONE, id);
                        }
                    }
                    break;
                }

                case GROUP_ID_FOR_USE_AS_NOTIFICATION_SOUND:
                {
                    // Use as notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(PERMISSION_REQUEST_FOR_USE_AS_NOTIFICATION_SOUND, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_USE_AS_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                }

                case GROUP_ID_FOR_USE_AS_ALARM_SOUND:
                {
                    // Use as Alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(PERMISSION_REQUEST_FOR_USE_AS_ALARM_SOUND, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_USE_AS_ALARM_SOUND, id);
                        }
                    }
                    break;
                }

                case GROUP_ID_SHARE:
                {
                    // Share
                    if (shareEnabled)
                    {
                        Intent share;
                        // The label falls back to the station name only if buildTrackLabel
                        // returned an empty string. A position with no item, or a missing
                        // playlist, shows an error toast instead of sharing.
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(id);
                            if (track != null)
                            {
                                String label = buildTrackLabel(track);
                                if (label.length() == 0)
                                    label = getString(R.string.listening_to,
                                            StationNameResolver.resolve(this, shareFallbackId));

                                // Share via intent
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, label);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                share = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            share = null;
                        }
                        if (share != null)
                            startActivity(share);
                    }
                    break;
                }

                case GROUP_ID_DESCRIBE:
                {
                    // Only stores the item and shows the progress dialog; onPrepareDialog starts
                    // the fetch for pendingTrackInfoItem.
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null)
                        {
                            item1.type.isLiveStream();
                            pendingTrackInfoItem = item1;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }

                case GROUP_ID_CACHE_AND_PLAY:
                {
                    // Only items that are downloadable and not live streams are fetched. A bound
                    // cache service is called directly with true as the third argument. Otherwise
                    // a DOWNLOAD intent with AUTOPLAY true starts the service, so the request goes
                    // out whether or not the cache service is bound.
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item1.url, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getString(R.string.Audio180328_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180328");
                        }
                    }
                    break;
                }

                case GROUP_ID_CACHE_ONLY:
                {
                    // Same as cache-and-play, with false both as the third argument and in the
                    // AUTOPLAY extra.
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item1.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case GROUP_ID_CACHE_CANCEL:
                {
                    // Cancelling needs the bound cache service; this case has no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null)
                            cacheService.cancelDownload(item1.url);
                    }
                    break;
                }

                case GROUP_ID_START:
                {
                    playTrack(id);
                    getEventKey();
                    getString(R.string.Audio180328_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180328");
                    break;
                }

                case GROUP_ID_START_FROM_CACHE:
                {
                    playTrack(id);
                    getEventKey();
                    getString(R.string.Audio180328_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180328");
                    break;
                }

                case GROUP_ID_PAUSE:
                {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track. Both clear the service's resume flag before
                    // sending the intent.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }

                case GROUP_ID_STOP:
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }

                case GROUP_ID_START_FROM_BEGINNING:
                {
                    // For the service's current track, the player seeks to 0 and the cached
                    // progress is reset. For any other row, only the cached progress is reset,
                    // which needs the cache service. The list is redrawn only when one of these
                    // changes was made.
                    if (audioService != null && playlist != null)
                    {
                        boolean updateView;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(id), 0);
                            updateView = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            updateView = true;
                        }
                        else
                        {
                            updateView = false;
                        }
                        if (updateView)
                        {
                            // Update the view
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case GROUP_ID_CLEAR_CACHE:
                {
                    // Deletes the cached copy through the bound service or, when it is not bound,
                    // through a DELETE intent for the item's URL.
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(item1.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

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

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Play hands this playlist to the service before sending the PLAY intent, so
                // TRACK_INDEX (the current index, or 0 without a playlist) points into this list.
                // Nothing happens until the service is bound.
                case R.id.play:
                    // Start playback of the current track
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventKey();
                        getString(R.string.Audio180328_activity_title);
                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180328");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                // When the service plays this playlist, the service moves the track. Otherwise
                // only the local current index moves and the list is redrawn, leaving whatever the
                // service plays untouched; with no playlist, an error toast appears.
                case R.id.prev:
                    // Play the previous track
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // Current playlist is not playing but others may be
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Mirrors previous: the service advances when it holds this playlist, otherwise
                // the local playlist advances with reason MANUAL and only the rows change.
                case R.id.next:
                    // Play the next track
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // Current playlist is not playing but others may be
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Each tap moves repeat one step through OFF, ONE_TRACK and ALL_TRACKS, then back
                // to OFF, with a toast describing the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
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
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Returning from the write-settings screen resumes the pending sound request at the storage
     * step if the right is now granted. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_REFERRER)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingItemIndex != -1)
                    requestStoragePermission(pendingPermissionType, pendingItemIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_INFO:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. Both OK and back clear
                // showingTrackInfo, so a dismissed dialog is not brought back after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, forgets the item and removes the dialog, so
                // the next showDialog builds it afresh through onCreateDialog. When no task is
                // recorded, nothing beyond the cancel itself happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Ignores null or empty text. The single Toast is created on first use and afterwards only
     * given new text and shown again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The local playlist gets the mode and, for SHUFFLE, a new order. The service's playlist,
     * which can be the very object onServiceConnected adopted, is reshuffled only when there is no
     * local list or hasSameOrder reports a different order, so a shared list is not shuffled
     * twice. The mode is then drawn, committed synchronously to getPrefs and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            // The playlist tracks may be the same
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean samePlaylist = false;
                if (playlist != null)
                    samePlaylist = servicePlaylist.hasSameOrder(playlist);
                if (!samePlaylist)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE keeps the current drawable and paints it active. SEQUENTIAL and any other mode reset
     * the shuffle icon and paint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the local playlist's field is set
     * directly; afterwards both match the value committed to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
     * inactive for OFF and active for ALL_TRACKS; the final SRC_IN filter is the one that remains
     * on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null)
        {
            switch (mode)
            {
                case OFF:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever of the three are non-empty, joined by ",
     * ". For example, title "Song", empty artist, album "Best Of" and year "1999" give "Song (Best
     * Of, 1999)"; with none of the three, the parentheses are left out. When shouldShareUrl is
     * true, a space and the URL follow. With no title, the URL alone is used. The result is passed
     * through the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String message = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                message = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // There is something to add
                    message = message + " (";
                    if (hasArtist)
                    {
                        message = message + artist;
                        if (hasAlbum)
                        {
                            message = message + ", " + album;
                        }
                        if (hasYear)
                        {
                            message = message + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        message = message + album;
                        if (hasYear)
                        {
                            message = message + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        message = message + year;
                    }
                    message = message + ")";
                }
                if (audioItem.shouldShareUrl())
                {
                    if (message.length() > 0)
                        message = message + " ";
                    message = message + audioItem.url;
                }
            }
            else
            {
                title = audioItem.url;
                if (title != null && title.length() > 0)
                    message = audioItem.url;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), along with the
     * player state name and current index, in the activity's getPreferences store; refreshList
     * restores the row. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is this playlist according to isSamePlaylist, whether or
     * not audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The local index moves even without a service. The item is looked up through the adapter, so
     * nothing plays before refreshList has installed one. With a service, the service gets this
     * playlist and a PLAY intent for the index, and the title view cache is dropped so
     * updateSeekBar refills it. An unbound service is bound with the same intent; otherwise the
     * seek bar is updated at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /*
        Hands the loaded playlist to the service, keeping the current track
        when the service is already playing an equivalent playlist.
    */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.beginComparison();
                // If the service's playlist differs by equals from the activity's present one, it
                // must be the same playlist as newPlaylist. Otherwise the method returns without
                // touching the service, which keeps playing its own list, and newPlaylist gets no
                // player state.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept when its item is the service's current item.
                    // Otherwise the current item is looked up in newPlaylist, first by item and
                    // then by URL. For example, with service index -1 while playing URL u, and u
                    // at row 2 of newPlaylist, row 2 becomes current. An index that newPlaylist
                    // rejects leaves its own index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.url);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state onto the new list whenever the service had a
                // playlist and the early return did not fire.
                newPlaylist.playerState = audioService.getState();
            }
            // Every setPlaylist call in this class is followed by resetting playerType to 0.
            // The same pair appears in playTrack, onClick and both playlist receivers.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Checks for the file that the cache service maps the URL to. Returns false without a bound
     * cache service, or for a null or empty URL.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getPath(url)).exists();
    }

    /**
     * Records the pending request first, because the dialog callbacks and
     * onRequestPermissionsResult read the fields rather than the arguments. With
     * WRITE_EXTERNAL_STORAGE already granted, the sound is set immediately and the pending state
     * cleared. Otherwise a rationale dialog may come first, and the system request uses the sound
     * type as its request code.
     */
    private void requestStoragePermission(final int req, final int pos)
    {
        pendingPermissionType = req;
        pendingItemIndex = pos;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean granted = ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED;
        if (!granted)
        {
            // Explain the permission if necessary
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission);
            if (showRationale)
            {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                switch (i)
                                {
                                    // Yes
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        final String[] PERMISSIONS_STORAGE = {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // Reads the field at click time; it equals req unless
                                        // another request replaced it while the dialog was open.
                                        int requestCode = pendingPermissionType;
                                        ActivityCompat.requestPermissions(Audio180328.this,
                                                PERMISSIONS_STORAGE, requestCode);
                                    }
                                    break;

                                    // No
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                final String[] PERMISSIONS_STORAGE = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this,
                        PERMISSIONS_STORAGE, req);
            }
        }
        else
        {
            switch (req)
            {
                // Use as ringtone
                case PERMISSION_REQUEST_FOR_USE_AS_RINGTONE:
                    // pendingItemIndex equals pos here, since it was set at the top of this
                    // method.
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                // Use as notification sound
                case PERMISSION_REQUEST_FOR_USE_AS_NOTIFICATION_SOUND:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Use as Alarm sound
                case PERMISSION_REQUEST_FOR_USE_AS_ALARM_SOUND:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings right, so this reports true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * OK opens the system write-settings page for this app's package, and the answer arrives in
     * onActivityResult under REQUEST_WRITE_SETTINGS_REFERRER. Choosing Cancel, or dismissing the
     * dialog, clears the pending request.
     */
    private void requestWriteSettingsPermission(int req, int pos)
    {
        pendingPermissionType = req;
        pendingItemIndex = pos;

        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            // Yes
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_REFERRER);
                                break;
                            }

                            // No
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Only a first result of PERMISSION_GRANTED sets the sound; an empty result array, as returned
     * after an interrupted request, sets nothing. The pending request is cleared afterwards for
     * every request code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // For use as ringtone
            case PERMISSION_REQUEST_FOR_USE_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_FOR_USE_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_FOR_USE_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Names only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;
        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Checks run in this order: mounted external storage, a playlist, a valid position, an item
     * that is not a live stream and, for ringtones, a phone radio. Each failure shows its own
     * toast. Passing all of them sends the item, the playlist folder and the sound type to
     * SetRingtoneService.
     */
    private void setItemAsSound(int position, int soundType)
    {
        // Get the selected file's info
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Cannot save live stream to ringtone
                        String soundName = getSoundTypeName(soundType);

                        String text = getString(R.string.unable_to_set_live_stream, soundName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Set the ringtone via the service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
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
            String soundName = getSoundTypeName(soundType);
            String text = getString(R.string.unable_to_set_no_external_storage, soundName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
     * loses the ringtone option.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both time setters look their view up on first use and keep the reference.
     */
    private void setCurrentTimeText(String value)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(value);
    }

    private void setTotalTimeText(String value)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(value);
    }

    /**
     * Zeroes the bar and the elapsed time, leaving the total time as it was.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stopping also forces the time visible, since a tick may have left it hidden. Nothing happens
     * while timeCurrentView has never been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands
     * the playlist on the latter.
     */
    private void requestPlaylistLoad(long maxPlaylistAgeInMilliSecs)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this,
                Audio180328_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio180328_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeInMilliSecs);
        startService(intent);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Puts an AUTOMATIC expander, with this activity's key, the stored modes and the class name,
     * into the manager's current playlist slot. It then starts EXPAND with the resource array ids
     * the tracks are built from and asks for the result to be saved to the playlist file.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
                Audio180328_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.key = "Audio180328/playlist_555936_531164_180328";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The expander is placed in the manager's slot before the EXPAND intent is started below.
        Audio180328_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180328_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180328_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180328_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180328_track_types);
        intent.putExtra(EXTRA_FILENAME, "Audio180328_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, which is called before the SAVE
     * intent starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this,
                Audio180328_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio180328_playlist.json");
        Audio180328_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present, the progress layout replaces its icon. Otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is written only while the dialog shows and its view exists. Otherwise
        // the key is absent, and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_DESCRIPTION_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here keeps the list position and current index whenever the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Ensure bound
        if (!serviceBound && !serviceBinding)
        {
            // The audio service is bound once per bound period, guarded by serviceBound and
            // serviceBinding, and the bind intent carries the START action with player type 0.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, because onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so the next onStart registers it again.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // On a first start this runs before the bind completes, so the bar is disabled;
        // serviceConnection calls it again once connected.
        updateSeekBar();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_INFO:
            {
                // Artist, album, year, stream and description are each shown with their heading
                // and divider only when non-empty, and hidden otherwise. An empty title shows the
                // "no title" text instead.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        boolean isValid = trackInfoTitle != null && trackInfoTitle.length() > 0;
                        if (isValid)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistHeadingLine != null)
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistHeadingLine != null)
                            artistHeadingLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine =
                            trackInfoView.findViewById(R.id.album_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumHeadingLine != null)
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumHeadingLine != null)
                            albumHeadingLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine =
                            trackInfoView.findViewById(R.id.year_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearHeadingLine != null)
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearHeadingLine != null)
                            yearHeadingLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastHeadingLine != null)
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastHeadingLine != null)
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingLine =
                            trackInfoView.findViewById(R.id.description_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionHeadingLine != null)
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted, so it runs after the new text has been
                                // laid out, when the stored offset can apply.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionHeadingLine != null)
                            descriptionHeadingLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Live streams are queried at their URL with RemoteTrackInfoTask2, unless that URL
                // is the one that last failed; in that case the dialog shows playlist info only.
                // Other items have their embedded tags read, from the asset file or remotely.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewBadHtml(audioItem.url))
                        {
                            // Radio station
                            pendingTrackInfoItem = audioItem;
                            RemoteTrackInfoTask2.DownloadListener2 callback =
                                    new RemoteTrackInfoTask2.DownloadListener2()
                                    {
                                        @Override
                                        public void onError(String html, int code)
                                        {
                                            // Codes -1 and -3 mean invalid html: remember the
                                            // failing URL. Either way fall back on playlist info
                                            if (code == -1 || code == -3)
                                                lastBadHtml = audioItem.url;
                                            showTrackInfo(audioItem, TrackMetadata2.empty());
                                        }

                                        @Override
                                        public void onTrackInfoLoaded(TrackMetadata2 metaData)
                                        {
                                            showTrackInfo(audioItem, metaData);
                                        }
                                    };
                            // trackInfoTask is set before execute, so a cancel from the progress
                            // dialog or onDestroy can reach the running task.
                            RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        MetadataListener callback = new MetadataListener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata trackInfo)
                            {
                                // The tags fill the artist, album and year sections and the
                                // stream section stays blank. Without tags only the item's own
                                // title shows.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : audioItem.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_INFO);
                                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        // Get info about the asset media
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                // Get the file descriptor
                                String url = audioItem.url;
                                // The asset path is the playlist folder plus "/" plus the url when
                                // the folder is non-empty, and otherwise the url alone. For
                                // example, folder "music" and url "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                // The removal is posted, so it happens after this preparation of
                                // the same dialog has returned.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Remote track info
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else
                {
                    // With no item to describe, the spinner is removed by the same kind of posted
                    // step and an error event is logged.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Returns false for a null URL or for the one stored in lastBadHtml.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * OK and Cancel share one listener and are told apart by the button constant. Back, or a touch
     * outside the dialog, goes to cancelListener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the task state at once, then posts the dialog swap through handler. Artist, album and
     * year are always cleared, and the description comes from the playlist item.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // A null result, or the object that TrackMetadata2.empty() returns, shows only
                    // the item title. Otherwise the song title follows two line separators, for
                    // example "Radio X", a blank line, then "Tune". The stream section lists
                    // online state, current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (trackInfo == null || trackInfo == TrackMetadata2.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                                    trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = "";
                        trackInfoShoutcast += trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    // After a -1 or -3 failure, lastBadHtml equals this URL, so the event gets the
                    // invalid label.
                    if (isNewBadHtml(audioItem.url))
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
     * Copies the service position into the bar and the elapsed time, rescheduling itself every
     * 1000 ms only while the service plays, so pausing or stopping ends the loop. A position of -1
     * shows "0:00", and the bar clamps the -1 to its minimum.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The bar is looked up afresh each time, because onStop drops it, and is enabled only while
     * the service holds this playlist. Once the player is prepared, the maximum becomes the
     * duration, the title is filled if its cache was dropped, and the one-second tick starts if
     * playing. An unknown (-1) position or duration shows "0:00".
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist; the elapsed text follows the
                // thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows when the service plays this playlist;
     * play shows otherwise, including when the service plays another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Write out the current playlist - not just the track index
        if (playlistExpandable && !Audio180328_PlaylistManager.isSaving(this))
        {
            // Expandable playlists are written to their file on every stop, unless the manager is
            // already saving.
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Undoes onStart. The audio service is unbound only if bound, while the cache service is
        // always unbound, matching its unconditional bind. The receivers are unregistered and
        // nulled so that the next start registers them again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart, and the time
        // display is left visible rather than mid-blink.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Any unfinished info fetch is cancelled and forgotten, and the service reference is
        // dropped, together with the item it was for.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After a stop, an expandable playlist is rebuilt according to the manager's status.
        // EXPANDED expands again, SAVED reloads the file with a one-day limit, and any other
        // status does nothing.
        if (playlistExpandable)
        {
            /*
                Restore the playlist
            */
            AdManager.refresh();
            PlaylistStatus status = Audio180328_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Brings each track's cache entry into line with the player and storage, on a worker
     * thread. The activity field must be set before execute, because doInBackground and
     * onPostExecute read it without a null check. The result is true when any entry was changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio180328 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean changed;
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and samePlaylist is false, so no row is treated as the current track.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String cacheUrl = audioItem.url;
                            boolean sameTrack = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.contains(cacheUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheUrl);
                                // The cached flag is cleared unless isStorageReadable is true and
                                // the cache file exists on disk. With storage unreadable, every cached
                                // entry is marked uncached.
                                if (cacheItem.cached &&
                                        !(storageReadable && activity.isCachedFileAvailable(cacheUrl)))
                                {
                                    activity.cacheService.setCached(cacheUrl, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are downloaded while isStorageWritable is true.
                                // They must pass the same downloadable, not-live test used by the
                                // context menu, and are downloaded with the same arguments as the
                                // cache-only menu action.
                                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !sameTrack))
                                {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track on this playlist is reset to STOPPED. For
                                    // example, row 2 still marked PLAYING while the service plays
                                    // row 5 becomes STOPPED, and row 5 is marked below.
                                    activity.cacheService.setStatus(cacheUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. The status is set even when
                            // the cache holds no entry for the URL, and each such update counts as
                            // a change.
                            if (samePlaylist && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(cacheUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(cacheUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(cacheUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the cached flags are checked against
                    // storage.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String cacheUrl = audioItem.url;
                            if (activity.cacheService.contains(cacheUrl) &&
                                    activity.cacheService.getItem(cacheUrl).cached &&
                                    !(storageReadable && activity.isCachedFileAvailable(cacheUrl)))
                            {
                                activity.cacheService.setCached(cacheUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // Runs on the UI thread after the worker finishes; a cancelled or unchanged run leaves
            // the list as it is.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                // Update the view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Installs lists reported by Audio180328_PlaylistManager and ends the refresh spinner on the
     * expand outcome; it is registered in onStart and removed in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // For a loaded list, whether the service was on the old playlist is judged before the
            // local list is replaced. A service with no playlist counts as current, while no
            // service does not. The list takes the stored modes, is synced to the service, shown
            // and saved back at once, and a paused service on this list restarts the blink.
            if ("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean currentPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    currentPlaylist = false;
                }
                // Remember the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio180328_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // PLAYLIST_EXPANDED repeats the loaded case without the save and seek bar steps,
                // and always ends the spinner, even when no playlist came back.
                boolean currentPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    currentPlaylist = false;
                }
                // Remember the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio180328_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if (!"com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING ends the spinner; other statuses are ignored. The extra
                // must be a PlaylistStatus name, since valueOf throws for anything else.
                String value = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls and rows; it is registered in onStart and
     * removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service's playlist is this one.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state extra must name a PlaybackState constant, since valueOf throws for
                    // anything else, including null.
                    String stateString = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                        // Preparing shows the new title and the pause button and zeroes the
                        // progress. Stopped zeroes it, shows play and blanks the title unless it
                        // is the "no track" text. Playing restarts the seek bar tick, and Paused
                        // starts the blink. The list is redrawn after every state, so row
                        // indicators follow.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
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
                    // Update the view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the seekbar
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes the "no track" string. Non-empty text is blanked while
                    // the service is stopped and the title is not already "no track", so a text
                    // arriving after a stop clears the title instead of showing it.
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action))
                {
                    // Only ERROR has a branch here; the registered TRACK_CHANGED action passes
                    // through without effect. An error message replaces the title.
                    String error = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Takes the service from the binder's reference and asks it to queue saving under
            // CACHE_FILENAME. It then starts the reconciliation task, setting the task's activity
            // field before execute, as the task requires.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave(CACHE_FILENAME);
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio180328.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private ServiceConnection serviceConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    // After the seek bar and blink are updated from the service state, a non-empty
                    // service playlist that is the same playlist as the local one replaces the
                    // local one. Activity and service then share one object and one current index.
                    // A different non-empty playlist is left alone, and an empty or missing one is
                    // replaced by the local list.
                    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                    serviceBound = true;
                    updateSeekBar();

                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                    // Check if the service gained a different playlist
                    if (playlist != null && audioService != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0)
                        {
                            if (playlist.isSamePlaylist(servicePlaylist))
                            {
                                playlist = servicePlaylist;
                                audioService.playerType = 0;
                                audioService.setShouldResume(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        else
                        {
                            // Paused or not running
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                        }

                        // A pending refresh starts track 0 now that the service is available.
                        if (refreshPending)
                        {
                            playTrack(0);
                            refreshPending = false;
                        }
                    }
                    updateModeIndicators();
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    serviceBound = false;
                }
            };

    // Blinks the current time while playback is paused
    private RepeatingTask blinkTimer =
            new RepeatingTask(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each tick flips visibility. Starting from blinkOn false, the first tick
                    // hides the time, the next shows it, and so on until stopBlinking forces it
                    // visible.
                    if (timeCurrentView != null)
                    {
                        if (blinkOn)
                            timeCurrentView.setVisibility(View.VISIBLE);
                        else
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });
}
