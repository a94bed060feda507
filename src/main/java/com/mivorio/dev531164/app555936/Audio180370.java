/*
 * Shows a list of audio tracks and drives two bound services: a playback service and a download
 * cache service. On a fresh start, onCreate builds the playlist straight from resource arrays, or
 * asks the playlist manager service to load or expand it; the manager's answer comes back as
 * broadcasts that replace the playlist field and pass it to the playback service. onStart binds
 * both services and registers three receivers, and onStop unbinds and unregisters them, so each
 * start and stop pair must stay matched. Row actions arrive by context-menu group id, and track
 * details are fetched in the background and shown in a managed dialog. Setting a device sound goes
 * through the write-settings and storage permission prompts, with the pending choice held in two
 * fields between callbacks.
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
 * Acts as the click listener for the transport buttons and as the playlist adapter's item-click
 * and context-menu callback, so row taps and row menus both end up in this class.
 */
public class Audio180370 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Label sent with each "Play" and "Refresh" analytics event, so events from this screen can be
     * told apart.
     */
    private static final String GA_LABEL = "Audio180370";
    /**
     * Passed in every load, expand and save intent to the playlist manager, so all three
     * operations work on the same stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio180370_playlist.json";

    /**
     * These three keys go into the activity's own getPreferences(0) store, written by
     * savePlaybackState; refreshPlaylistView reads the entry index back to restore the scroll
     * position.
     */
    private static final String STATE_ENTRY_INDEX = "listIndex";
    private static final String STATE_PLAY_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Repeat and shuffle keys are stored in the PREFS_NAME preferences file, not in
     * getPreferences(0); setRepeatMode and setShuffleMode write them and getRepeatMode and
     * getShuffleMode read them.
     */
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * These keys carry the track info dialog, the refresh spinner flags and the title text through
     * onSaveInstanceState and back into onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Bundle key for lastBadTrackInfoHtml, so a status page that already failed is still skipped
     * after the activity is recreated.
     */
    private static final String STATE_BAD_7_DOT_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Shared preferences file name used by getActivityPreferences, opened in private mode.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531164.app555936.AudioActivity";

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one, and onPrepareDialog fills the
     * result dialog or starts the fetch for the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Codes 1 to 3
     * are used for the storage permission request itself, where the code equals the device sound
     * type.
     */
    private static final int RC_REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Passed to StationNameResolver.resolve in both share fallbacks when no track text can be
     * built; this class only reads it.
     */
    int regionCode = -1;
    /**
     * Copy of the last text sent to the title view, kept even while no view is attached, so it can
     * be saved in the bundle and checked when playback stops.
     */
    private String statusText;
    /**
     * The device sound type (1 ringtone, 2 notification, 3 alarm) and row index chosen from the
     * context menu, kept across the permission prompts; -1 in either field means nothing is
     * pending, and every result path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast is reused by showToast, so a quick second message replaces the text of the
     * first instead of stacking a new toast.
     */
    private Toast toast = null;
    private static boolean firstLaunch = true;
    private int backgroundColor;
    /**
     * themeColor tints the transport buttons and time and title texts, and accentColor tints the
     * shuffle and repeat indicators while those modes are off; applyThemeColor replaces both
     * starting values.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Shared by all instances and consulted in shouldShowAds.
     */
    private static MivorioActivity.AdHelper sharedActionChecker = new MivorioActivity.AdHelper();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180370_activity_title);

        // The music controls are inflated into the stub at runtime; if inflation gives no view,
        // the stub is hidden so it takes no space.
        ViewStub musicControlSpec = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlSpec != null)
        {
            musicControlSpec.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub. applyThemeColors later looks it up as R.id.music_controls.
            musicControlSpec.setInflatedId(View.NO_ID);
            View view = musicControlSpec.inflate();
            if (view == null)
            {
                musicControlSpec.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons use the same lazy lookup as updatePlayPauseButtons, which
        // also finds them on first use.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Each control is optional: any button missing from the layout is left unwired, and every
        // wired button reports to onClick, which tells them apart by view id.
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null)
        {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null)
        {
            btnNext.setOnClickListener(this);
        }
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
        {
            btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
        {
            btnRepeat.setOnClickListener(this);
        }

        // The recycler view is not null-checked here or later, in onClick, the context menu and
        // the receivers, so the audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restoredInstance is true when the saved state had the track info dialog open or a
        // metadata fetch pending; in that case the playlist load below is asked with a max age of
        // 0 instead of one day.
        boolean restoredInstance = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadTrackInfoHtml = savedInstanceState.getString(STATE_BAD_7_DOT_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            restoredInstance = showingTrackInfo;
            if (pendingTrackInfoItem != null)
            {
                restoredInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The restored title text is pushed into the view at once, since the playback service
            // may not connect in time to send a fresh one.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }


            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Reset on every create; refreshPlaylistView and onServiceConnected start track 0 only
        // while this flag is set.
        pendingExpand = false;
        // If the playlist manager is already loading or expanding, no new request is sent; its
        // result reaches playlistReceiver once onStart has registered it.
        boolean busy = Audio180370_PlaylistManager.isLoadingOrExpanding(this);
        if (!busy)
        {
            // Expandable playlists come from the manager; any other playlist is built right here
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180370_track_types, R.array.Audio180370_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // On a plain launch the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // when restoring a dialog or pending fetch it is 0. A PLAYLIST_NOT_LOADED answer
                // makes the receiver start an expand.
                loadPlaylist(!showingTrackInfo && !restoredInstance ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // Builds the playlist synchronously from the file, title, description and type
                // arrays, using the persisted shuffle and repeat modes, then shows it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Identifies this playlist; expandPlaylist sets the same literal on its template.
                expander.key = "Audio180370/playlist_555936_531164_180370";
                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio180370_track_files,
                        R.array.Audio180370_track_titles, R.array.Audio180370_track_descriptions,
                        R.array.Audio180370_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, the expandable flags are only computed on a fresh start;
            // a restored instance keeps the values read from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180370_track_types, R.array.Audio180370_track_files);
            }
            // Puts the progress spinner in the refresh action, or, if the menu does not exist yet,
            // sets startProgressWhenReady so onCreateOptionsMenu shows it later.
            if (Audio180370_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout lo = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, lo);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means the foreground color is taken from the toolbar theme, not from a passed color.
        applyThemeColor(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on each start, so a preference change made elsewhere takes effect when the
        // user returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting is set before binding, so a second onStart before the connection arrives
        // does not bind twice; onServiceConnected sets serviceBound, and onStop clears both flags.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The START action and PLAYER_TYPE 0 ride on the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent audioServiceIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START",
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, and onStop unbinds it without
        // one; both calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so each start registers each receiver once.
        if (audioServiceReceiver == null)
        {
            // Set up receiver to receive broadcasts from our service
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null)
        {
            // Set up receiver to receive broadcasts from SetRingtoneService
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            // Set up receiver to receive broadcasts from PlaylistManager
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the playback service connects, audioService is null and this only disables the
        // seek bar; onServiceConnected calls it again with the service available.
        updateSeekBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // showShareAction starts true; the share item is then pinned to the action bar with a
        // share icon, and otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; its reference is kept so
        // showRefreshAction can swap in the spinner view. If a spinner was requested before the
        // menu existed, it is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu to add its own items, and its result becomes
        // the method's result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
            case R.id.share:
                // The share text is chosen in priority order: the service's now-playing text
                // (skipping the no_track placeholder) plus the item URL when the item allows it,
                // else the formatted current playlist item, else the station name.
                String playing = "";
                if (audioService != null && audioService.isPrepared())
                {
                    // Add track name (if any)
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        playing = getString(R.string.listening_to, trackName);
                    }
                    // Add extra shared link (if any)
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl())
                    {
                        // Joins the title and URL with one space, so the result reads as the
                        // formatted listening_to text, a space, then the URL; with no title, only
                        // the URL is shared.
                        if (playing.length() > 0)
                        {
                            playing += " ";
                        }
                        playing += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used when the service is not prepared but the playlist has a current index,
                    // so a selected, unplayed track can still be shared.
                    playing = formatNowPlaying(playlist.getCurrentItem());
                }

                if (playing.length() == 0)
                {
                    playing = getString(R.string.listening_to, StationNameResolver.resolve(this, regionCode));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, playing);
                startActivity(share);
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position and current track are saved before the expand, because the
                // expand replaces the playlist once the manager reports back.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio180370_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", GA_LABEL);
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                consumed = true;
                break;

            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingPlaylist(), audioService, layoutManager);
                consumed = true;
                break;

            // These two shuffle cases leave consumed false, so the item is also passed to the base
            // class handler at the end.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items change nothing while no playlist exists, and then the item falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // Stop is sent as an intent to the service's own class, so the service handles it like
            // an external command.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle submenu entry that matches the persisted mode; any mode other than
        // SEQUENTIAL checks "on".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu modeMenu = menuItem.getSubMenu();
            if (modeMenu != null)
            {
                menuItem = modeMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu modeMenu = menuItem.getSubMenu();
            if (modeMenu != null)
            {
                // Maps the persisted repeat mode to its submenu entry; the default branch treats
                // any other value as off.
                int modeId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = modeMenu.findItem(modeId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean consumed = false;
        // The item id carries the playlist row index, set by menu.add(group, position, ...), and
        // the group id picks the action; index -1 goes straight to the base class.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // The group number equals the device sound type (1 ringtone, 2 notification, 3
                    // alarm). When settings can already be written, it goes straight to the
                    // storage permission step; otherwise the write-settings screen comes first and
                    // onActivityResult continues the flow.
                    if (ringtoneEnabled && canWriteSettings())
                    {
                        requestStoragePermission(1, index);
                    }
                    else if (ringtoneEnabled)
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                    consumed = true;
                    break;

                case 2:
                    if (notificationSoundEnabled && canWriteSettings())
                    {
                        requestStoragePermission(2, index);
                    }
                    else if (notificationSoundEnabled)
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                    consumed = true;
                    break;

                case 3:
                    if (alarmSoundEnabled && canWriteSettings())
                    {
                        requestStoragePermission(3, index);
                    }
                    else if (alarmSoundEnabled)
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                    consumed = true;
                    break;

                case 4:
                    // Shares the tapped row's formatted text, not the playing track's; a missing
                    // playlist or item shows an error toast and nothing is sent.
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                String text = formatNowPlaying(selectedItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, StationNameResolver.resolve(this, regionCode));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;

                // Only stores the item and opens the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6:
                    // Get track metadata
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    consumed = true;
                    break;

                // Live streams and items that are not downloadable are skipped. When the cache
                // service is bound it is called directly, otherwise the same request goes out as a
                // DOWNLOAD intent; both forms carry autoplay true.
                case 11:
                    // Download & auto-play
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.url, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio180370_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", GA_LABEL);
                        }
                    }
                    consumed = true;
                    break;
                // Same as the case above, but with autoplay false, so the file is only cached.
                case 12:
                    // Download
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.url, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                // A running download can only be stopped through the bound cache service; with no
                // binding the request is dropped.
                case 13:
                    // Stop download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    consumed = true;
                    break;

                // Groups 14 and 15 both play the tapped row and log the same event.
                case 14:
                    // Play
                    playTrack(index);
                    getAnalyticsEvent();
                    getString(R.string.Audio180370_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", GA_LABEL);
                    consumed = true;
                    break;

                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getString(R.string.Audio180370_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", GA_LABEL);
                    consumed = true;
                    break;

                // Pause only acts when the row is the current track of the playlist the service is
                // actually playing; playerType and resume are reset first, so the service does not
                // resume on its own.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    consumed = true;
                    break;

                // Stop uses the same current-track check as pause, then sends the service's stop
                // action.
                case 17:
                    // Stop
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    consumed = true;
                    break;

                // For the current track, the player seeks to 0 and the cached progress is reset;
                // for any other row, only the cached progress is reset. The list is redrawn only
                // when something changed.
                case 18:
                    // Dequeue
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack)
                        {
                            // Dequeue audio service
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            // Dequeue cache
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;

                // The cached copy is deleted either directly through the bound service or through
                // a DELETE intent when not bound.
                case 19:
                    // Delete
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(selectedItem.url);
                            }
                            else
                            {
                                Intent clearIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                clearIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                                startService(clearIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                // Groups not handled here go to the base class.
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }

        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // The result dialog is built once; onPrepareDialog refills its sections from the
            // trackInfo fields on every show. OK and cancel both clear showingTrackInfo, so the
            // dialog is not restored after recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each of the five sections below has a heading, a divider line and a text view; a
            // section is shown only when its value is non-null and non-empty, and all three views
            // are hidden otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                // The title always shows; an empty title falls back to track_has_no_title.
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post so it runs after the new
                        // text is laid out; before layout the view has no content height to scroll
                        // into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Picks the fetch by item kind: live streams read the stream status page, assets have
            // their tags read through a file descriptor, and other items have their tags read from
            // the remote URL.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                boolean playLiveStream = item.type.isLiveStream();
                if (playLiveStream)
                {
                    // A status page whose URL matches the last failing one is not fetched again;
                    // the dialog opens at once with only the item's own title and description.
                    if (hasNewBadHtml(item.url))
                    {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 streamCallback = new RemoteTrackInfoTask2.DownloadListener2()
                        {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 trackInfo)
                            {
                                showTrackInfoDialog(item, trackInfo);
                            }

                            // An unreadable status page (codes -1 and -3) is not asked again.
                            @Override
                            public void onError(String url, int code)
                            {
                                if (code == -1 || code == -3)
                                {
                                    lastBadTrackInfoHtml = url;
                                }
                                // Any error, recorded or not, still opens the dialog, using the
                                // empty result.
                                showTrackInfoDialog(item, TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 streamTask = new RemoteTrackInfoTask2(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                    else
                    {
                        showTrackInfoDialog(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    final MetadataListener callback = new MetadataListener()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata)
                        {
                            showTrackInfoDialog(item, metadata);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Asset names are relative to the playlist folder when there is one;
                            // for example, folder "audio" and url "a.mp3" give "audio/a.mp3".
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, for example when it is stored compressed.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The fallback is posted, so the dialog swap happens after this
                            // onPrepareDialog call has returned.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfoDialog(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch; the progress dialog is removed
                // on a later turn of the handler, after the current show finishes.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Result path for status page fetches: it turns the listener counts, bitrate and current song
     * into text for the result dialog, and all UI work runs through the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 trackInfo)
    {
        // Cleared before posting, so onSaveInstanceState no longer stores a pending fetch once its
        // result is in hand.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackMetadata2.empty() is compared by identity, so the empty result from the
                    // error and skip paths shows only the item title and a blank status section.
                    if (trackInfo != null && trackInfo != TrackMetadata2.empty())
                    {
                        String sep = System.getProperty("line.separator");
                        // With item title "Station X" and song "Tune", the title becomes "Station
                        // X", two line separators, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // An online value of 0 is shown as offline and anything else as online. The
                        // listener and bitrate lines follow, one per line.
                        trackInfoShoutcast = (trackInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + sep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so their sections are hidden rather
                    // than left over from an earlier dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (hasNewBadHtml(item.url))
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
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    // Any of these tag values may be null; onPrepareDialog treats null like empty
                    // and hides that section.
                    trackInfoArtist = (metadata != null) ? metadata.artist : "";
                    trackInfoAlbum = (metadata != null) ? metadata.album : "";
                    trackInfoYear = (metadata != null) ? metadata.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                }
            });
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and current track are saved each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is outstanding; onCreate treats its
        // presence as a restored dialog state.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_BAD_7_DOT_HTML, lastBadTrackInfoHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the live view at save time, so the restored
                // dialog opens at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so a save
        // is not started over one in progress.
        if (playlistExpandable && !Audio180370_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The sync loop checks isCancelled between rows, so cancelling stops it after the current
        // row.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio binding is released only if it was made; clearing both flags lets the next
        // onStart bind again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Matched with the unconditional bind of the cache service in onStart.
        unbindService(cacheConnection);
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped view references are looked up again on next use; the title and seek bar are
        // fetched again by setTrackTitle and updateSeekBar.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
        // The blink is stopped and the time made visible, so the text is not left hidden mid-blink
        // while the screen is away.
        if (this.blinkTimer != null)
        {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops any metadata fetch still running and drops the pending item along with the service
        // reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the stopped state, an expandable playlist follows the manager's status:
        // EXPANDED runs the expand again, and SAVED reloads with the one-day max age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio180370_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being kept across a configuration change; it stays true until
        // the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = null;
        if (view != null)
        {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist; for example, current index 3 sends TRACK_INDEX 3.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int track = 0;
                    if (playlist != null)
                    {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Audio180370_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", GA_LABEL);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this playlist, previous and next are its actions;
                // otherwise only the local cursor moves, and the rows are redrawn to mark the new
                // current track.
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and their commas, then appends
     * the URL when the item allows it; with no title it uses the URL alone. The result is always
     * wrapped in listening_to.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String msg = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                msg = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // For example, title "T" with no artist, album "A" and year "1999" gives "T (A,
                // 1999)"; with the URL allowed, it gives "T (A, 1999) " followed by the URL.
                if (hasArtist || hasAlbum || hasYear)
                {
                    msg = item.title + " (";
                    if (hasArtist)
                    {
                        msg += artist;
                        if (hasAlbum)
                        {
                            msg += ", " + album;
                        }
                        if (hasYear)
                        {
                            msg += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        msg += album;
                        if (hasYear)
                        {
                            msg += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        msg += year;
                    }
                    msg = msg + ")";
                }
                if (item.shouldShareUrl())
                {
                    if (msg.length() > 0)
                    {
                        msg += " ";
                    }
                    msg += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0)
            {
                msg = item.url;
            }
            else
            {
                msg = "";
            }
        }
        return getString(R.string.listening_to, msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Back from the write-settings screen, the right is checked again; if granted, the
            // flow moves on to the storage permission with the remembered type and row, otherwise
            // the pending choice is dropped.
            case RC_REQUEST_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the device sound type from the context menu; 1, 2 and 3 map to the
        // ringtone, notification and alarm types of RingtoneManager. A denial does nothing
        // further.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handled by the base class, so a later prompt
        // never acts on an old choice.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void savePlaybackState()
    {
        final LinearLayoutManager llm = this.layoutManager;
        if (llm != null)
        {
            // Saves the first fully visible row; NO_POSITION, as with an empty list or no fully
            // visible row, is stored as 0.
            int entryIndex = llm.findFirstCompletelyVisibleItemPosition();
            if (entryIndex == RecyclerView.NO_POSITION)
            {
                entryIndex = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_ENTRY_INDEX, entryIndex);
                    if (playlist != null)
                    {
                        editor.putString(STATE_PLAY_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the playlist
                    // is replaced or the screen is stopped.
                    editor.commit();
                }
            }
        }
    }

    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; most
     * controls and all service broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected final void applyThemeColors(int baseColor, int foregroundColor)
    {
        // A base color of -1 leaves the control background unchanged; the foreground color is
        // applied either way.
        if (baseColor != -1)
        {
            backgroundColor = baseColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    private void applyThemeColor(int foregroundColor)
    {
        // -1 asks for the text color of the toolbar theme; any other value is used as given. With
        // no toolbar theme attribute, the previous themeColor stays.
        if (foregroundColor == -1)
        {
            int toolBarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolBarTheme != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolBarTheme));
            }
        }
        else
        {
            themeColor = foregroundColor;
        }
        // The accent starts equal to themeColor and becomes the theme's inactive variant of it
        // when a toolbar theme exists.
        accentColor = themeColor;

        int toolBarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolBarTheme != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolBarTheme), themeColor);
        }

        // SRC_IN recolors each icon's opaque pixels with the tint and keeps its shape.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null)
        {
            playIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null)
        {
            pauseIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(themeColor);
        }
        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null)
        {
            prevIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null)
        {
            nextIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * Moves the playlist cursor, then starts the row's track on the service; without a bound
     * service or an adapter item, only the cursor moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is always the PlaylistAdapter set in refreshPlaylistView, so this cast holds
        // once the playlist has been shown.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            audioIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            // Forces setTrackTitle and updateSeekBar to look up the title view again, so the new
            // track's title is written to it.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, so the UI connects once the
            // service starts; when bound, the seek bar is refreshed right away.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        this.statusText = title; // track this even if view is not attached
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Both time setters look up their view lazily and ignore the call when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean hideTimer)
    {
        // The argument means "is playing"; pause replaces play only when the service is also
        // playing this playlist. For example, while another playlist plays, play stays visible.
        hideTimer = hideTimer && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (hideTimer)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (hideTimer)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and gets the full theme tint; any other mode restores the
     * shuffle icon in the dimmer accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent color, ALL_TRACKS the same icon in theme color, and
     * ONE_TRACK the repeat-one icon in theme color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first, then the local playlist and the indicator, and
     * persists it, so getRepeatMode returns the new value from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getActivityPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Turning shuffle on reshuffles the local playlist immediately.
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
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only if no local playlist exists or their
            // orders differ; when the service holds the same instance, the shuffle above already
            // reordered it and it is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getActivityPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(STATE_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getActivityPreferences();
        if (settings != null)
        {
            // The stored name is parsed with Enum.valueOf and defaults to SEQUENTIAL when the key
            // is absent; a stored name that is not a constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(settings.getString(
                    STATE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The playlist and service fallbacks are used only when no preferences object is returned.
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

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getActivityPreferences();
        if (settings != null)
        {
            // Same rule as the shuffle getter: the default is OFF, and an unknown stored name
            // makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(settings.getString(
                    STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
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

    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns true when the telephony service is missing or the device reports any phone type
     * other than NONE; it gates the ringtone menu entry and ringtone setting.
     */
    private boolean hasNoGsmPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text, then only its text is changed and it is
            // shown again.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as is.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is applied only when the title view is not
                    // cached, which is the case after onStop or playTrack has cleared it.
                    if (this.trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 is shown as "0:00" and resets the bar to 0.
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
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater is scheduled one second later and keeps
                    // rescheduling itself after that.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                                // Ignore
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                                // Ignore
                            }

                            @Override
                            public void onProgressChanged(SeekBar sb, int progress,
                                                          boolean fromUser)
                            {
                                // Only user drags seek, and only when the service is playing this
                                // playlist; the time text still follows the thumb in any case.
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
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
     * From API 23, changing system sounds needs the separate write-settings grant; older versions
     * always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestStoragePermission(final int ringtoneType, final int trackIndex)
    {
        // The choice is stored first, so the permission result or the rationale dialog can still
        // act on it after this method returns.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The positive button requests the permission with
                                // pendingRingtoneType as its request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio180370.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // With the permission already granted, the sound is set at once and the pending choice
            // is cleared.
            switch (ringtoneType)
            {
                case 1:
                    setAsDeviceSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsDeviceSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsDeviceSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The write-settings right cannot be requested through a runtime prompt, so after confirmation
     * the user is sent to the system settings screen for this app.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent displayGrantIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects this app's entry on the settings screen
                                // and must match the application id.
                                displayGrantIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(displayGrantIntent, RC_REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelListener
     * handles back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener imageListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, imageListener)
                .setNegativeButton(android.R.string.cancel, imageListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Needs mounted external storage, a valid row, and a track that is not a live stream; a
     * ringtone also needs hasNoGsmPhone to be true. Each failure shows its own toast.
     */
    private void setAsDeviceSound(int trackIndex, final int ringtoneType)
    {
        AudioItem item = null;

        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    boolean playLiveStream = item.type.isLiveStream();
                    if (playLiveStream)
                    {
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasNoGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The sound is set by SetRingtoneService from the item, the playlist
                        // folder and the sound type; its outcome comes back as a broadcast to
                        // ringtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String soundTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Root of the result dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Content of the result dialog, saved in the bundle so a recreated dialog shows the same text
     * and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment a result is ready until OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; null when no fetch is pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled on dialog cancel and in onDestroy; null when none is running.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last status page that failed with code -1 or -3; volatile so a write from the
     * task callback is seen by the UI thread.
     */
    volatile String lastBadTrackInfoHtml;

    private boolean retainingInstance;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * serviceBound becomes true in onServiceConnected; serviceStarting covers the time between
     * bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceStarting = false;
    /**
     * On connect, it takes the service, refreshes the seek bar and indicators, and brings the
     * service's playlist and this one together.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // When the service is already paused, the time starts blinking, as it does on a Paused
            // broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist gets this one; if it already plays the
                // same playlist, this screen adopts the service's instance, so the two share one
                // cursor and one set of modes, and the adapter shows it.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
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
                // A pending auto-start plays the first row once the service is available.
                if (pendingExpand)
                {
                    playTrack(0);
                    pendingExpand = false;
                }
            }
            // Indicators are redrawn from the persisted modes, since the service may hold other
            // values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Connecting to the cache service starts a sync of every row against it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Every connection to the cache service switches it to this activity's cache index file.
            cacheService.queueSave("Audio180370_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field, so it must be set before execute.
            cacheSyncTask.activity = Audio180370.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate both the context menu entries and their handlers; as initialised, only
     * sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private CacheListener cacheMonitor;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The refresh menu item while the menu exists; null when the playlist is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether the menu gets a refresh item; startProgressWhenReady
     * defers the spinner until that item exists.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean pendingExpand;
    private boolean playlistExpandable;
    // Flash timer
    private boolean blinkOn = false;
    /**
     * Created with the activity on its thread; fetch callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the current time while paused; the state receiver starts it on Paused and stops it,
     * leaving the time visible, on the other states.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private int displayRotation = -1;

    /**
     * Updates the bar and time, then reposts itself one second later while the service is playing;
     * it stops once playback stops or the seek bar field is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, such as a row position that is no longer valid, is ignored.
        if (index >= 0)
        {
            playTrack(index);
            getAnalyticsEvent();
            getString(R.string.Audio180370_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", GA_LABEL);
        }
    }

    @Override
    protected final void setContentLayout()
    {
        // Sets audio_main as the layout; onCreate looks up the recycler, stubs and buttons in it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Class names come from a shared resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio180370_activity_title);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group ids match the cases in onContextItemSelected, and the item id carries the row
        // position back. The info entry is added only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs ringtoneEnabled and hasNoGsmPhone; notification, alarm and
            // share each depend only on their own flag.
            if (ringtoneEnabled && hasNoGsmPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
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
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * playlistReceiver start an expand.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.action.LOAD",
                null, this, Audio180370_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio180370_PlaylistManager.class);
        // A template playlist with this screen's key and modes is handed over through a static
        // setter before the service starts, so the manager can read it when the intent arrives.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio180370/playlist_555936_531164_180370";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        Audio180370_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180370_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180370_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180370_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180370_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the result itself after expanding, which is why the EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is created once, with this activity as context and both listeners; later
            // calls only swap in the new playlist.
            if (adapter == null)
            {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180370);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null)
            {
                // Scrolls back to the row saved by savePlaybackState, or row 0 when none was
                // saved.
                int entryIndex = settings.getInt(STATE_ENTRY_INDEX, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(entryIndex);
                }
            }

            if (pendingExpand && playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // The auto-start only happens when the service is stopped, or paused on a
                // different playlist, so a paused track of this same playlist is not restarted.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist )
                {
                    playTrack(0);
                }
                pendingExpand = false;
            }

        }
    }

    // Hands the new playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // beginComparison runs before equals. If the service holds a different playlist
        // altogether, the method returns without touching the service.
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
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's current track is found in the new list, first as the same
                    // item, then by URI. For example, a track at index 5 of the old list that sits
                    // at index 7 of the new one moves the cursor to 7.
                    if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's play state is copied so the rows show the right icon.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private boolean isCachedFileAvailable(String uri)
    {
        // True only when the cache service is bound and a file exists at its path for this URI;
        // null or empty URIs give false.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private boolean hasNewBadHtml(String trackUri)
    {
        // True for any non-null URL other than the last failing one; null gives false.
        return trackUri != null && !trackUri.equals(lastBadTrackInfoHtml);
    }

    private void showRefreshAction()
    {
        // With the menu built, the spinner is swapped in now; otherwise the flag makes
        // onCreateOptionsMenu do it.
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // The flag is cleared even without a menu item, so a spinner deferred earlier is not shown
        // later.
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.action.SAVE",
                null, this, Audio180370_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist to save is handed over through the same static slot the expand uses.
        Audio180370_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String command = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not change these controls.
            if (isPlayingPlaylist())
            {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(command))
                {
                    String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; a missing or unknown name
                    // makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows the new title and the pause button, and resets the time
                        // to 0:00 without blinking.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // Show Timer
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Show Timer
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the blink; the other states stop it and
                        // leave the time visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Flash current time
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Show Timer
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, a real title is cleared, but the no_track placeholder is
                            // left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn after every state change, so the current-row marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(command))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(command))
                {
                    // An empty text becomes the no_track placeholder; a real title arriving while
                    // stopped is blanked, unless no_track is already showing.
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))
                            )
                    {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(command))
                {
                    // Error messages from the service take the title slot.
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (text != null)
                    {
                        setTrackTitle(text);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String command = intent.getAction();
            if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(command))
            {
                "com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(command);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // A loaded playlist replaces the current one, keeps the persisted repeat and shuffle
            // modes, is synced into the service, shown, and saved again.
            if ("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check current playlist
                boolean playing = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // playing is true when the service has no playlist or the same one as this
                    // screen; it can only be true with a non-null audioService, so the setPlaylist
                    // call below is reached only with a bound service.
                    playing = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load new playlist with current repeat & shuffle and same play state
                Playlist loadedPlaylist = Audio180370_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();
                    // As in onServiceConnected, a paused service restarts the blink on the new
                    // playlist.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved playlist, the playlist is rebuilt through an expand.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playing = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same adoption as the loaded case but without savePlaylist, because the expand
                // was asked to save after expanding.
                Playlist expandedPlaylist = Audio180370_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING is handled,
                // and it hides the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads follow the shared checker's answer for the "none" key.
        return sharedActionChecker.isEnabled(this, "none");
    }

    /**
     * Runs through every row off the UI thread, correcting the cache service's flags and states,
     * and redraws the list on the UI thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio180370 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // The background result is the needReload flag; a cancelled task does not redraw.
            boolean reload = (Boolean) result;
            if (!isCancelled() && reload)
            {
                if (activity.recyclerView != null)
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

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean playing;
            String cacheKey;
            AudioItem selectedItem;
            boolean selectedTrack;
            boolean needReload = false;

            // Without both a playlist and a bound cache service nothing is checked, and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean available = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                if (activity.audioService != null)
                {
                    // When the service is not playing this playlist, an empty placeholder item is
                    // compared instead of a real current track.
                    playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    selectedItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++)
                    {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            cacheKey = item.url;
                            selectedTrack = item.isSameTrack(selectedItem);
                            // Update cache information
                            if (activity.cacheService.contains(cacheKey))
                            {
                                CacheItem cachedItem = activity.cacheService.getItem(cacheKey);
                                // The cached flag is cleared when storage is unreadable or
                                // the cached file is missing. It is kept only when both are fine.
                                if (cachedItem.cached && !(available && activity.isCachedFileAvailable(cacheKey)))
                                {
                                    activity.cacheService.setCached(cacheKey, false);
                                    needReload = true;
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                // Queued downloads are resumed only with storage writable, and never
                                // for live streams or items that are not downloadable.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING) &&
                                        (!playing ||
                                                !selectedTrack
                                         ))
                                {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    needReload = true;
                                }
                            }
                            // The current track of this playlist is then stamped with the live
                            // state: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playing && selectedTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                        needReload = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                        needReload = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    needReload = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service, only the cached flags are corrected.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++)
                    {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            cacheKey = item.url;
                            // Update cache information
                            if (activity.cacheService.contains(cacheKey)
                                    && activity.cacheService.getItem(cacheKey).cached
                                    && !(available && activity.isCachedFileAvailable(cacheKey)))
                            {
                                activity.cacheService.setCached(cacheKey, false);
                                needReload = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return needReload;
        }
    }
}
