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
import android.graphics.Color;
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
 * Receives taps from the transport and mode buttons through onClick, and row clicks and context
 * menu creation from PlaylistAdapter; setupPlaylistView passes this activity to the adapter
 * constructor for those callbacks.
 */
public class Audio180311 extends MivorioActivity
                        implements View.OnClickListener,
                                    PlaylistAdapter.ContextMenuListener,
                                    PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity; shouldShowAds
     * asks it with the key "none".
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Produces "audio_event" by lowercasing the type word and appending a suffix.
     */
    private static String getEventName() {
        return("Audio".toLowerCase() + "_event");
    }

    /**
     * Passed to StationNameResolver.resolve to build fallback share text when no track text is
     * available; it starts at -1.
     */
    int appIndex = -1;

    /**
     * Together with pendingTrackIndex, remembers which sound request (1 ringtone, 2 notification,
     * 3 alarm) is in flight while permission dialogs or the system settings screen are open, since
     * their results arrive later in separate callbacks. A value of -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index of the track that the pending sound request applies to; onRequestPermissionsResult
     * reads it instead of any index passed with the result.
     */
    private int pendingTrackIndex = -1;

    @Override
    protected final String getActivityTitle() {
        return(getString(R.string.Audio180311_activity_title));
    }

    @Override
    protected final String getActivityType() {
        return("Audio");
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are governed by the shared static helper rather than per instance.
        return(adHelper.isEnabled(this, "none"));
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background color last applied to the music controls strip; only set when applyThemeColors
     * receives a non-white background.
     */
    private int musicControlsColor;

    @Override
    protected final void applyThemeColors(int backgroundColor, int titleColor) {
        // A white background leaves the controls strip with its layout color; any other color is
        // stored and painted onto the R.id.music_controls view if it is present. The title color
        // is then passed on so applyColorTheme can recolor buttons and labels.
        if (backgroundColor != Color.WHITE) {
            musicControlsColor = backgroundColor;
            LinearLayout bg = (LinearLayout) findViewById(R.id.music_controls);
            if (bg != null) {
                bg.setBackgroundColor(musicControlsColor);
            }
        }

        applyColorTheme(titleColor);
    }

    /**
     * Read from PodcastPreferences in onStart; the intents and service fields set in this class
     * use player type 0 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text given to setStatusText, kept even when no title view exists so onSaveInstanceState
     * can save it and the Stopped branch of the service receiver can compare it with the no_track
     * text.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * One Toast is created lazily and reused by showToast, so quick repeated mode changes replace
     * the message on screen instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * The playlist this screen shows; it may be replaced by the service's own instance in
     * onServiceConnected or by the playlist manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Both colors start equal and are recalculated by applyColorTheme; the active color tints
     * play, pause, skip buttons and time labels, the inactive color tints mode indicators that are
     * off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True when the track arrays need loading or expanding through the playlist manager; it
     * decides whether onStop saves the playlist, whether onRestart reloads it, and is carried
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next onServiceConnected, or a setupPlaylistView that finds the service stopped
     * or paused on another playlist, starts track 0 and clears the flag; onCreate resets it to
     * false.
     */
    private boolean needsScrollToCurrent;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu runs, and null whenever
     * the refresh action was removed because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Records that a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it and onSaveInstanceState carries it across recreation.
     */
    private boolean progressPending;

    /**
     * Replaces the refresh item's view with the progress layout to show a spinner. If the menu has
     * not been built yet the request is only recorded, so the spinner appears as soon as
     * onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's plain icon and also drops any deferred request, so a menu
     * created afterwards does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when the service
     * reports playing and its playlist is this screen's; for example, if another playlist is
     * playing, this screen still shows play. Both buttons are looked up lazily and cached in their
     * fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares only the playlists, not the playback state: true when a service is connected, this
     * screen has a playlist and isSamePlaylist matches it with the service's playlist. It is false
     * while no service reference exists or before the playlist is built.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist != null
                     && playlist.isSamePlaylist(servicePlaylist);
        }

        return(result);
    }

    /**
     * Set in onServiceConnected; onStop unbinds but keeps this reference, and only onDestroy sets
     * it to null, so code that tests it for null can still reach the service after an unbind.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart and playTrack do not issue a second bind
     * while one is pending; onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * These four flags gate both the context menu entries added in onCreateItemContextMenu and the
     * matching cases in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * When true the share action is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareOption = true;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheInfo;

    /**
     * A new sync task is started on each cache service connection and cancelled in onStop, so its
     * background loop stops at the next row check.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Context menu group ids name the action, while the item id carries the playlist row index;
     * onContextItemSelected switches on these values, so they must stay distinct.
     */
    private static final int CONTEXTMENU_GROUP_ID_SET_AS_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_GROUP_ID_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXTMENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_ID_PLAY_INDEX = 14;
    private static final int CONTEXTMENU_GROUP_ID_PLAY = 15;
    private static final int CONTEXTMENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_ID_STOP = 17;
    private static final int CONTEXTMENU_GROUP_ID_CLEAR_PROGRESS = 18;
    private static final int CONTEXTMENU_GROUP_ID_DELETE = 19;

    /**
     * Treats a device as having telephony unless a TelephonyManager is returned and it reports
     * PHONE_TYPE_NONE; a missing manager counts as telephony present. Used to hide the ringtone
     * entry and to refuse ringtones in setSound.
     */
    private boolean hasTelephony() {
        TelephonyManager mPhoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return(mPhoneManager == null
               || mPhoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so this answers
     * true; from that version on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds nothing for an invalid index. Each entry uses the row index as its item id, which
        // onContextItemSelected reads back as the track index rather than a resource id.
        if (playlist != null
            && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                // The header shows the track title, and the track info entry is offered only when
                // the row has an item to describe.
                menu.setHeaderTitle(title);
                menu.add(CONTEXTMENU_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony, because setSound refuses
            // ringtones on devices without a phone.
            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXTMENU_GROUP_ID_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(CONTEXTMENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(CONTEXTMENU_GROUP_ID_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXTMENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text from an item: the title, then artist, album and year in parentheses joined
     * by commas, each included only if non-empty. For example title "Song", artist "A", no album,
     * year "2000" gives "Song (A, 2000)"; title "Song" with only an album "B" gives "Song (B)".
     * Without a title the URL is used alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null
                && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String song = title;
                if (hasArtist || hasAlbum || hasYear) {
                    song += " (";
                    if (hasArtist) {
                        song += artist;
                        if (hasAlbum) {
                            song += ", " + album;
                        }
                        if (hasYear) {
                            song += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        song += album;
                        if (hasYear) {
                            song += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        song += year;
                    }
                    song += ")";
                }

                // Items that ask for their URL to be shared get it appended after a space, e.g.
                // "Song (A) " followed by the URL.
                if (item.shouldShareUrl()) {
                    if (song.length() > 0) {
                        song += " ";
                    }
                    song = song + item.url;
                }

                result = song;
            }
            else {
                String url = item.url;
                if (url != null
                    && url.length() > 0) {

                    result = item.url;
                }
            }
        }

        // The result is passed through the listening_to format string in every case, including
        // when the piece built above is empty.
        result = getString(R.string.listening_to, result);

        return(result);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as a RecyclerView NO_POSITION of -1, are ignored; valid rows
        // start playback and log a play event.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getString(R.string.Audio180311_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180311");
        }
    }

    /**
     * Connection to AudioService. Once connected it refreshes the playback views, resumes the
     * blinking time label for a paused player, and reconciles this screen's playlist with the one
     * the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is cast to ServiceBinder, so the service must return that type from
            // onBind; the service object itself is taken from the binder's reference.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            AudioService.PlaybackState playbackState = audioService.getState();
            // A paused player makes the elapsed time label blink, matching what the Paused state
            // broadcast does.
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null
                && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's playlist
                // without starting playback, with resume turned off.
                if (servicePlaylist == null
                    || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (needsScrollToCurrent) {
                    playTrack(0);
                    needsScrollToCurrent = false;
                }
            }

            // The mode icons follow the stored preferences rather than either playlist's fields.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; audioService and serviceBindRequested keep their
            // values.
            serviceBound = false;
        }
    };

    /**
     * Refreshes the seek bar, time labels, title and play/pause buttons from the service. The seek
     * bar is looked up on every call because onStop sets the field to null. When no seek bar
     * exists nothing is updated, including the play/pause buttons.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The seek bar is usable only when the service is playing this screen's playlist, so
        // dragging it cannot seek another list.
        if (seekBar != null) {
            if (audioService != null
                && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);
            }
            else {
                seekBar.setEnabled(false);
            }

            if (audioService != null
                && isPlayingThisPlaylist()) {

                // Values from the service are shown only once it reports prepared; until then
                // progress is reset to 0.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // A null title view means the title has not been set since playTrack or onStop
                    // cleared the reference, so the now-playing text is fetched from the service
                    // and the view looked up again.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // The service reports -1 when the position is unknown, which shows as progress
                    // 0 and "0:00"; the duration uses the same -1 convention.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress updater only while playing; the updater
                    // reposts itself for as long as playing continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh. Only user drags act:
                // they seek the service when it plays this playlist and always move the elapsed
                // time label while a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            }
        }
    }

    /**
     * Connection to AudioCacheService. On connect it queues a save of the cache state to the named
     * data file and starts a CacheSyncTask to reconcile the rows.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueSave("Audio180311_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio180311.this;
            cacheSyncTask.execute();
         }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheInfo = null;
        }
    };
    /**
     * Next visibility the blinker will apply to the elapsed time label; it flips on every run.
     */
    private boolean blinkVisible = false;

    /**
     * Toggles the elapsed time label between visible and invisible on each repetition to signal a
     * paused player. It is started for Paused and stopped for Preparing, Playing, Stopped and in
     * onStop, where the label is forced visible again so it cannot stay hidden.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the thread that builds the activity, so runnables posted from task callbacks
     * run on that thread and can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and elapsed time label, then reposts itself
     * one second later while the service keeps playing. It stops quietly when the service
     * reference or the seek bar is gone, for example after onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 is passed to the seek bar as is, which clamps progress
                        // to its minimum of 0, while the label shows "0:00".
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
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. A fresh
     * expander playlist with the same key as in onCreate and the stored modes is published through
     * the manager's static current playlist before the intent is sent, so the service works on it.
     * The refresh spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
     * ERROR_EXPANDING status, stops it.
     */
    private void expandPlaylist() {
        Intent request = new Intent("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio180311_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180311/playlist_555936_531164_180311";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio180311_PlaylistManager.setCurrentPlaylist(expander.build());

        request.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180311_track_files);
        request.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180311_track_titles);
        request.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180311_track_descriptions);
        request.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180311_track_types);
        request.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180311_playlist.json");
        // Asks the manager to save the expanded playlist to the same JSON file that loadPlaylist
        // and savePlaylist use.
        request.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(request);

        startRefreshAnimation();
    }

    /**
     * Stores the text even when no title view exists yet, so the saved instance state and later
     * comparisons still see it.
     */
    private void setStatusText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor to the index and, when the adapter has an item there and a service
     * is known, hands the playlist to the service and sends a play intent carrying the index.
     * Nothing is sent when the adapter has no item for the index. playlistView must already be
     * set, which onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null
            && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi fetch the now-playing
            // text from the service for the new track.
            trackTitleView = null;

            // Binds with the same play intent if the connection was lost; onServiceConnected then
            // refreshes the views. Otherwise the views are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist on later calls, then
     * scrolls to the row saved by savePlaylistPosition under "listIndex" in the activity-private
     * preferences, defaulting to row 0.
     */
    private void setupPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180311));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // These are the per-activity preferences, separate from the shared file that
            // getAppPreferences returns for the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (needsScrollToCurrent
                && playlist != null
                && audioService != null) {

                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !matchesService). A stopped service always triggers playTrack(0).
                if (audioService.isStopped()
                    || audioService.isPaused()
                       && !matchesService) {

                    playTrack(0);
                }

                needsScrollToCurrent = false;
            }
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, read by loadShuffleMode and
     * loadRepeatMode and written by the two mode setters.
     */
    private SharedPreferences getAppPreferences() {
        return(getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE));
    }

    /**
     * SEQUENTIAL, and any value not listed, shows the plain shuffle drawable in the inactive
     * color; SHUFFLE keeps the current drawable and tints it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL when none is stored.
     * Enum.valueOf throws IllegalArgumentException for a stored name that no longer matches a
     * constant, and it does not return null, so the fallbacks below are reached only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(result);
    }

    /**
     * Applies a shuffle mode to this screen's playlist, reshuffling it when turned on, then to the
     * service's playlist, updates the icon, stores the mode and optionally shows a toast. Menu
     * callers pass a null message to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when hasSameOrder reports an order different
        // from the local list, or when there is no local list to compare with.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if (message != null
            && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * OFF, and any value not listed, shows the repeat drawable in the inactive color; ONE_TRACK
     * shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both tinted with the
     * active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same scheme as loadShuffleMode: the stored name defaults to OFF, an unknown name makes
     * valueOf throw, and the fallbacks run only without a preferences object.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return(result);
    }

    /**
     * Passes the mode to the service through its setter and to the local playlist, then updates
     * the icon, stores the mode synchronously and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null
            && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and reused, so
     * a new message replaces the one on screen.
     */
    private void showToast(String message) {
        if (message != null
            && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row so setupPlaylistView can scroll back to it; NO_POSITION,
     * as with an empty list or no row fully visible, is stored as 0. The playlist's player state
     * name and current index are stored alongside, and commit writes synchronously since this runs
     * from onPause.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * A white color means the active color comes from the text color of the toolbar theme; if the
     * theme attribute is missing the active color keeps its previous value. Any other color is
     * used as is. The inactive color is derived from the active one through the toolbar theme, or
     * equals it without that theme. The views below are then tinted: transport buttons and time
     * labels active, mode indicators inactive.
     */
    private void applyColorTheme(int color) {
        switch (color) {
            case Color.WHITE:
                int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
                if (themeResId != 0) {
                    int themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                    activeColor = themeColor;
                }
                break;
            default:
                activeColor = color;
                break;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int themeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
            inactiveColor = themeColor;
        }

        // Playback views
        ImageView playbackButton = (ImageView) findViewById(R.id.play);
        if (playbackButton != null) {
            playbackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playbackButton = (ImageView) findViewById(R.id.pause);
        if (playbackButton != null) {
            playbackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView) findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(activeColor);
        }

        statusView = (TextView) findViewById(R.id.time_current);
        if (statusView != null) {
            statusView.setTextColor(activeColor);
        }

        ImageView skipButton = (ImageView) findViewById(R.id.prev);
        if (skipButton != null) {
            skipButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        skipButton = (ImageView) findViewById(R.id.next);
        if (skipButton != null) {
            skipButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        statusView = (TextView) findViewById(R.id.time_total);
        if (statusView != null) {
            statusView.setTextColor(activeColor);
        }
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop act only when a service
     * reference exists; otherwise the tap does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio180311_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180311");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the rows are redrawn so the
                // highlighted row changes without starting playback. isPlayingThisPlaylist being
                // true guarantees audioService is non-null here.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same pattern as previous: the service advances when it plays this playlist,
                // otherwise the local cursor advances with a MANUAL reason and the rows are
                // redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles based on the stored mode, not the playlist field, so the button stays
                // consistent with the icon and the options menu.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items built in onCreateItemContextMenu use the group id to name the action and the item
        // id to carry the playlist index. getItemId here is therefore a track index, not a
        // resource id, and an item id of -1 goes to the superclass unhandled.
        int index = item.getItemId();
        // Every handled case ends in handled = true; unknown groups return the superclass result
        // directly from the default case.
        boolean handled;
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXTMENU_GROUP_ID_SET_AS_RINGTONE:
                    // With write-settings access already held, the flow goes straight to the
                    // storage permission step; otherwise the settings dialog comes first and
                    // onActivityResult continues to the storage step. Request code 1 is ringtone,
                    // 2 notification, 3 alarm.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                            break;
                        }
                        requestWriteSettingsPermission(1, index);
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                            break;
                        }
                        requestWriteSettingsPermission(2, index);
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_SET_AS_ALARM_SOUND:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                            break;
                        }
                        requestWriteSettingsPermission(3, index);
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_SHARE:
                    if (canShare) {
                        Intent intent;
                        // Shares the row's text through a plain-text ACTION_SEND chooser; a
                        // missing playlist or item shows an error toast instead and no activity is
                        // started.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNameResolver.resolve(this, appIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored for onPrepareDialog, which starts the metadata
                            // fetch when the progress dialog is shown.
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are downloaded. With
                        // the cache service bound it is called directly; otherwise a DOWNLOAD
                        // intent starts the service with the URL and AUTOPLAY true, matching the
                        // true last argument of the direct call.
                        if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio180311_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180311");
                        }
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same checks as download-and-play, but the direct call passes false as
                        // its last argument and the intent sets AUTOPLAY false.
                        if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this action.
                    if (playlist != null
                        && audioCacheService != null) {

                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_PLAY_INDEX:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio180311_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180311");
                    break;

                case CONTEXTMENU_GROUP_ID_PLAY:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio180311_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180311");
                    break;

                case CONTEXTMENU_GROUP_ID_PAUSE:
                    // Pause and stop apply only when the row is the service's current track in
                    // this same playlist, so a row menu cannot stop playback of a different track
                    // or list.
                    if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {

                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_STOP:
                    if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {

                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_CLEAR_PROGRESS:
                    if (audioService != null
                        && playlist != null) {

                        boolean changed;
                        // For the track the service is playing from this playlist, playback seeks
                        // to 0 and the stored progress is reset; for any other row only the stored
                        // progress is reset, which needs the cache service. Rows are redrawn only
                        // if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {

                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXTMENU_GROUP_ID_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes through the bound cache service, or starts it with a DELETE
                            // intent carrying the URL when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return(super.onContextItemSelected(item));
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return(handled);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void clearPendingRequest() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request first, since the results arrive later in callbacks that read the pending
     * fields. With storage access already granted the sound is set immediately and the request
     * cleared. Otherwise a rationale dialog may come first, and the system request uses the
     * request code so onRequestPermissionsResult can tell the three sound types apart.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The rationale path uses the stored pendingRequestCode,
                                        // which equals the requestCode set at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Audio180311.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        clearPendingRequest();
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clearPendingRequest();
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            clearPendingRequest();
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen for changing system settings for this
     * package with request code 50, which onActivityResult matches. Cancel or dismissal drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                clearPendingRequest();
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingRequest();
                    }
                });
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws, so callers
     * must pass one of these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return(name);
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and
     * ringtones are refused on devices without telephony. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back through broadcasts handled by
     * SetRingtoneReceiver.
     */
    private void setSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the settings screen, write access is checked again; if it is now
        // granted and a request is pending, the flow continues to the storage permission step,
        // otherwise the pending request is dropped. Every result still reaches the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                    && pendingTrackIndex != -1) {

                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as for an interrupted request, counts as denied. The track
        // comes from pendingTrackIndex, and the pending request is cleared for every request code,
        // including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180311_activity_title);

        // Inflates the music controls layout into the stub. With NO_ID the inflated root keeps the
        // id from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The transport and mode buttons all route to onClick; any of them missing from the layout
        // is skipped.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when rows change, since row changes
        // do not alter the list's own size.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        // trackInfoRestored marks that a track info fetch was in progress when the activity was
        // recreated.
        playlistView.setLayoutManager(layoutManager);
        boolean trackInfoRestored = false;
        if (savedInstanceState != null) {
            // We are restarting the activity after it was closed,
            // so retrieve the previous state from the given bundle.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoRestored = true;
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
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsScrollToCurrent = false;

        // While the manager is still loading or expanding, this screen waits for its broadcast
        // instead of starting another request. Only a fresh start decides expandability here; a
        // recreated activity keeps the restored flags.
        if (Audio180311_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio180311_track_types,
                            R.array.Audio180311_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio180311_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio180311_track_types,
                                            R.array.Audio180311_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist is loaded from the saved JSON file, accepting files up to
                // one day old; while a track info dialog is shown or being fetched, 0 is passed
                // instead of that threshold.
                loadPlaylist((showingTrackInfo || trackInfoRestored) ? 0 : EXPANSION_THRESHOLD_MSEC);
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the stored modes, and the list is shown without waiting for any service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180311/playlist_555936_531164_180311";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                                                  R.array.Audio180311_track_files,
                                                  R.array.Audio180311_track_titles,
                                                  R.array.Audio180311_track_descriptions,
                                                  R.array.Audio180311_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                setupPlaylistView();
            }
        }

        // Allow the user to control the volume of the media being played
        //  even if this player isn't currently playing.
        //  (Otherwise, the volume keys would change ringer volume.)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            // The current display rotation is stored in displayRotation.
            displayRotation = display.getRotation();
        }

        // Applied last so the controls inflated from the stub above are tinted.
        applyColorTheme(Color.WHITE);
    }

    /**
     * Saves the track info dialog state, the status text and the refresh flags under the same keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state of the track info dialog.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is shown; otherwise no entry is
        // written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type from PodcastPreferences is stored in playerType.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service with a START intent unless already bound or a bind is pending.
        // The cache service is bound on every start and unbound on every stop, keeping those calls
        // paired.
        if (!serviceBound
            && !serviceBindRequested) {

            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // them, so every start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio180311.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the views with whatever service reference is held now; onServiceConnected
        // repeats this once the binding completes.
        updatePlaybackUi();
    }

    /**
     * Applies service broadcasts to the views, but only while the service's playlist is this
     * screen's, so another playlist's events leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name in the STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets progress to the start.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null
                                && timeCurrentView != null) {

                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Playing does a full refresh, which also restarts the once-a-second
                        // progress updater.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null
                                && timeCurrentView != null) {

                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Stopped resets progress and buttons and clears the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null
                                && timeCurrentView != null) {

                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {

                                setStatusText("");
                            }
                            break;
                    }

                    // Rows are redrawn after every state change so each row's state indication
                    // follows the player.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only when a seek bar has already been found; this
                    // branch does not look it up.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track text. For a stopped player, any other text
                    // is replaced by an empty string unless the title currently shows the no_track
                    // text.
                    if (text == null
                        || text.length() == 0) {

                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null
                             && audioService.getState() == AudioService.PlaybackState.Stopped
                             && statusText != null
                             && !statusText.equals(getString(R.string.no_track))) {

                        text = "";
                    }

                    setStatusText(text);
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public @Override void onReceive(final Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces this screen's
     * playlist and is handed to the service, a missing saved playlist triggers expansion, and
     * expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays this playlist, or has none, is decided before the
                // playlist field is replaced, since the comparison must be made against the old
                // list.
                boolean playingCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                        || servicePlaylist.isSamePlaylist(playlist)) {

                        playingCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager publishes its result through a static slot; a null result leaves
                // everything unchanged.
                Playlist updatedPlaylist = Audio180311_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The freshly loaded playlist, with the modes applied, is saved back to the
                    // JSON file.
                    savePlaylist();

                    // playingCurrentPlaylist can only be true when audioService was non-null
                    // above, so the service calls here have a target.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null
                        && isPlayingThisPlaylist()) {

                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                        || servicePlaylist.isSamePlaylist(playlist)) {

                        playingCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Same steps as PLAYLIST_LOADED except the playlist is not saved here, since
                // expandPlaylist asks the manager to save after expanding; the spinner stops
                // whether or not a playlist arrived.
                Playlist updatedPlaylist = Audio180311_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field, so this branch does not change the
                // status shown on screen.
                String statusText = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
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

    // Hands the given playlist to the audio service, keeping its current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // the new one is handed over with no index recovery.
        if (audioService != null
            && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // This compares with the playlist field; both callers assign the new playlist to
                // that field before calling, so here it is the same object as newPlaylist. When
                // the service's list differs, index recovery runs only if it is the same playlist;
                // a different playlist makes the method return without handing anything over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item there is the track being
                    // played. Otherwise the current item is searched in the new list, first as an
                    // item and then by URL; for example an item found by URL at row 5 sets index
                    // 5. No current item, or no match, gives -1.
                    if (currentIndex == -1
                        || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before being handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Publishes this playlist in the manager's static slot before starting the save, so the
     * manager service writes this instance to the JSON file.
     */
    private void savePlaylist() {
        Intent request = new Intent("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.action.SAVE", null,
                Audio180311.this, Audio180311_PlaylistManager.class);
        request.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180311_playlist.json");

        Audio180311_PlaylistManager.setCurrentPlaylist(playlist);
        startService(request);
    }

    /**
     * Asks the manager to load the saved JSON file, accepting it only if it is at most
     * cacheThreshold milliseconds old; the answer arrives as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long cacheThreshold) {
        Intent request = new Intent("com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.action.LOAD", null,
                                Audio180311.this, Audio180311_PlaylistManager.class);
        request.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180311_playlist.json");
        request.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheThreshold);
        startService(request);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so no save starts while
        // another operation is running.
        if (playlistExpandable) {
            boolean busy = Audio180311_PlaylistManager.isSavingOrExpanding(this);
            if (!busy) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) marks the task cancelled; its loop checks this on every row and
            // onPostExecute skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound only when bound, and both flags are reset so the next
        // onStart binds again. The cache service is unbound unconditionally because every onStart
        // binds it.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The blinker stops here; onServiceConnected starts it again when the service is paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Views cached in fields are cleared so they are looked up again after restart; clearing
        // the seek bar also stops the progress updater's loop.
        trackTitleView = null;
        seekBar = null;

        // Also drops any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and player state on every pause, so setupPlaylistView can
        // restore them.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh here. A manager status of EXPANDED re-runs expansion,
        // SAVED reloads the file within the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio180311_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(EXPANSION_THRESHOLD_MSEC);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a running track info fetch and drops its item, then releases the service reference
        // that onStop kept.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Inflates the options menu, pins the share action or removes it, and keeps the refresh item
     * only when needRefreshAction is set, replaying a spinner that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu are passed on to the superclass's createOptionsMenu, whose result
        // is returned.
        return(super.createOptionsMenu(inflater, menu));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens, so the menu follows changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int submenuItemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(submenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int submenuItemId;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    default:
                    case OFF:
                        submenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(submenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Handles menu actions. Repeat entries need a playlist to count as handled; the shuffle
     * entries leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Saves the scroll position first, then rebuilds the playlist from resources and logs
            // a refresh event.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio180311_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180311");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // A prepared service supplies the text, regardless of which playlist it plays: its
                // now-playing title unless empty or the no_track text, plus the current item's URL
                // when that item asks for it. Otherwise the local current track is described by
                // buildNowPlayingText, and empty text falls back to the resolved station name.
                if (audioService != null
                    && audioService.isPrepared()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null
                        && item1.shouldShareUrl()) {

                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.url;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {

                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNameResolver.resolve(this, appIndex));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls the list to the current track, telling the adapter helper whether the
                // service plays this playlist.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;
        }

        return(handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the two track info dialogs on first use; their content is filled in onPrepareDialog,
     * which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int id) {
                                // Closing the dialog clears showingTrackInfo, so saved state no
                                // longer marks it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_ID_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so it is
                // created fresh next time; it acts only while a task is recorded.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    // Shows or hides a heading/line/text group of the track info dialog; returns true if the text was shown.
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String text) {
        // Looks up the three views inside the track info dialog, so trackInfoView must already
        // exist.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null
            && text.length() > 0) {

            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            // The true result needs both non-empty text and an existing text view; onPrepareDialog
            // uses it to decide whether to restore the description scroll.
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return(true);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        return(false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, fills each field from the trackInfo fields, using a placeholder
        // when the title is empty and hiding rows whose text is empty.
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo
                && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null
                        && trackInfoTitle.length() > 0) {

                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    // The saved scroll offset is applied after layout through post, since
                    // scrolling before the content is measured would have no effect; it is
                    // restored only when the description is shown.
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
            }
        }
        else if (id == DIALOG_ID_GET_TRACK_INFO) {
            // Showing the progress dialog starts the fetch for trackInfoItem; live streams, assets
            // and other items each use a different task.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL failed last time is not asked again and shows empty
                    // metadata at once.
                    if (isNotLastBadHtml(item.url)) {
                        trackInfoItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // This stream is not asked again; the info shows with empty
                                // metadata.
                                lastBadHtml = url;
                                showTrackInfo(item, TrackMetadata2.empty());
                            }
                        };
                        // The task is recorded in infoTask so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                            // An empty title from the tags falls back to the item's title. The
                            // stream text is cleared, since the item is not live. Without tags no
                            // artist, album or year shows.
                            String title = metadata != null ? metadata.title : null;
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_ID_TRACK_INFO);
                        }
                    };
                    // Asset items are opened from the app's assets, under the playlist folder when
                    // one is set; for example folder "tracks" and URL "a.mp3" open "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            // If the asset cannot be opened, the info dialog still appears, with
                            // empty metadata; the dialog changes are posted so they run after the
                            // current showDialog call.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                        fillTrackInfo(item, TrackMetadata2.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // Without an item the progress dialog is removed through a post, so the removal
                // runs after the current showDialog call completes, and an error event is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * A null URL counts as bad, so such items skip the remote fetch.
     */
    private boolean isNotLastBadHtml(String url) {
        return(url != null && !url.equals(lastBadHtml));
    }

    /**
     * With metadata other than TrackMetadata2.empty() (compared by identity), the title gets the
     * current song after a blank line, for example "Radio X", a blank line, then "Tune", and the
     * stream text lists online status, current and unique listeners, peak and maximum listeners
     * and bitrate, one per line. Otherwise only the item title is used. Artist, album and year are
     * cleared in both cases and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        if (metadata != null
            && metadata != TrackMetadata2.empty()) {

            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task references at once, then posts the dialog changes through the handler so
     * they run on the handler's thread whatever thread the caller is on. The logged label depends
     * on whether the URL is now lastBadHtml, which onError sets before calling here.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    if (isNotLastBadHtml(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists and it is carried across recreation.
     */
    private boolean needRefreshAction;

    // Track info -----------------------------------------------------------------------------------------------------------

    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Both dialog ids are passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog, so they must differ.
     */
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;
    /**
     * True while the info dialog is open; saved across recreation and cleared by its OK button or
     * cancel.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the info dialog, saved only while the dialog is shown and reset to
     * 0 for each new fetch.
     */
    int trackInfoScrollY;

    /**
     * Content of the info dialog, filled by fillTrackInfo or the metadata listener and saved
     * across recreation so onPrepareDialog can refill the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null while a fetch is pending, and restoring it makes
     * onCreate load the playlist with a threshold of 0.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Cancelable infoTask;
    /**
     * URL of the last stream whose fetch reported an error; volatile so a write from one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;

    private static final long EXPANSION_THRESHOLD_MSEC = (86400 * 1000L);  // (24 * 60 * 60 * 1000l) = 1 day;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Background pass that reconciles each row's cache entry with the files on storage and with
     * the player's state, then redraws the rows if anything changed. The activity field must be
     * set before execute, as the cache connection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio180311 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // The fields are read once, since the UI thread may null or replace them meanwhile.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;

            if (playlist != null
                && cacheService != null) {

                // Readable storage is required to trust a cached flag; writable storage is
                // required to resume queued downloads.
                boolean canCache = NetworkUtils.isStorageReadable();
                boolean canQueue = NetworkUtils.isStorageWritable();

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    AudioItem currentItem = null;

                    // For another playlist, AudioItem.empty() stands in for the current item, so
                    // no row of this list counts as the playing track.
                    boolean sameAsService = playlist.isSamePlaylist(servicePlaylist);
                    if (sameAsService) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int index = 0; index < count; ++index) {
                        // Checked on every row so that cancelling in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            boolean contains = cacheService.contains(url);
                            boolean cached;

                            // A cached entry whose file is missing, or whose file cannot be
                            // checked because storage is unreadable, is marked not cached.
                            if (contains) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                cached = cacheItem.cached;
                                if (cached) {
                                    if (canCache
                                            && cacheService != null
                                            && url != null
                                            && url.length() > 0) {
                                        File f = new File(cacheService.getPath(url));
                                        boolean exists = f.exists();
                                        if (!exists) {
                                            cached = exists;
                                        }
                                    }
                                    else {
                                        cached = false;
                                    }
                                    if (!cached) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Entries left QUEUED are submitted for download again when
                                // storage is writable, but only for downloadable items that are
                                // not live streams.
                                if (canQueue
                                        && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {

                                        cacheService.download(item.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {

                                    if (!sameAsService
                                            || !isCurrentItem) {

                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the live player: STREAMING or
                            // PLAYING while playing, depending on whether it streams, PAUSED while
                            // paused; a stopped player leaves the entry as it is.
                            if (sameAsService) {
                                if (isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Fix cached item states.
                    int count = playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean contains = cacheService.contains(url);
                            if (contains) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                boolean cached = cacheItem.cached;
                                if (cached) {
                                    if (canCache
                                            && cacheService != null
                                            && url != null
                                            && url.length() > 0) {
                                        File f = new File(cacheService.getPath(url));
                                        boolean exists = f.exists();
                                        if (!exists) {
                                            cached = exists;
                                        }
                                    }
                                    else {
                                        cached = false;
                                    }
                                    if (!cached) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                            }

                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes results as Object to
            // onPostExecute.
            return (Boolean) changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when the pass changed something and
            // the task was not cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled()
                && changed
                && activity.playlistView != null) {

                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
