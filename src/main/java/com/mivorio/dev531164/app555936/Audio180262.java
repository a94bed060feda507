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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so every user action on the controls or the list ends
 * up in a method of this class.
 */
public class Audio180262 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * These ids are passed to showDialog, so onCreateDialog builds each dialog and onPrepareDialog
     * fills or starts it. IDD_GETTING_INFO is a progress dialog shown while metadata is fetched,
     * and it is replaced by IDD_TRACK_INFO once the result is in.
     */
    private static final int IDD_TRACK_INFO = 2;
    private static final int IDD_GETTING_INFO = 3;

    private static boolean initialFlag = true;
    /**
     * Static, so one helper is shared by all instances of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    /**
     * Both colors are overwritten by applyThemeColors(int) at the end of onCreate, and
     * inactiveColor is then derived from activeColor, so the starting values matter only to code
     * that runs before that call.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set only when applyThemeColors(int, int) receives a background other than -1; that method
     * then paints the controls bar with it.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and put back into
     * the title view in onCreate, and the Stopped branch of AudioServiceReceiver compares it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the player connection reports a binder and cleared in onDestroy, not on unbind, so
     * it can be non-null while serviceBound is false; most callers test it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
     * bindRequested is set before bindService and cleared only in onStop, so onStart does not bind
     * a second time while the first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The activity's copy of the playlist. It may be swapped for the service's own instance in
     * onServiceConnected, or for a new one in PlaylistManagerReceiver, so code must not keep a
     * reference to an older instance.
     */
    private Playlist playlist;
    /**
     * When true, the next chance to play (onServiceConnected or refreshList) starts track 0 and
     * then clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu honours it, and it is kept across recreation in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays need the playlist manager to expand them. It decides whether
     * onCreate loads a saved file, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set together with
     * playlistExpandable and saved in the instance state.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 in the code shown; the share actions pass it to StationNameResolver to build
     * fallback text when no track text is available.
     */
    int lastTrackId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Reconciles the activity and the player as soon as the service is bound: the seek bar, the
     * blink for a paused player, the playlist handover and the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, which is read here and cast;
            // the rest of the activity calls the service directly through this field.
            audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar can only be enabled now, because updateSeekBar disables it while
            // audioService is null.
            updateSeekBar();
            // onStop stops the blinker, so a player that is still paused when the activity comes
            // back needs the blink started again here.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSamePlaylist matches,
                // the activity adopts the service's instance, so the current index and shuffle
                // order shown in the rows are the ones the player uses.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playerType is reset and autoplay is turned off so that handing over a
                        // playlist never starts playback by itself.
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                // A deferred request for track 0 is carried out only now, because playTrack needs
                // audioService to send the play intent.
                if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Both indicators are read from the shared preferences, so they show the stored modes
            // even when the service's playlist differs.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Created on first use by showToast and reused, so a new message replaces the one on screen
     * instead of stacking behind it.
     */
    private Toast toast = null;

    /**
     * Only cleared in the cache service's disconnect callback in the code shown.
     */
    private CacheListener cacheTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told which data file this activity's cache records belong to as
            // soon as it is bound.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueSave(CACHE_DATA_FILE);
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field from its background
            // thread, so it has to be set before execute.
            cacheSyncTask.activity = Audio180262.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache service as gone; audioCacheService itself is cleared in onStop.
            cacheBound = false;
            cacheTask = null;
        }
    };
    /**
     * The reconciliation task started on each cache connection. onStop cancels it before
     * unbinding, so it stops reading the cache service that is about to go away.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so the null check keeps a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected performs. As set here, the ringtone, notification and alarm entries
     * are not offered, while the share entries are.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker run, so the elapsed time alternates between visible and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Flashes the elapsed time while playback is paused. It is started on the Paused state,
     * stopped on Preparing, Stopped and Playing, and stopped in onStop, and each stop is followed
     * by making the time visible so it is not left hidden.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        public void run() {
            if(currentTimeView != null) {
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. Fetch callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and the elapsed time from the player's position, then posts itself again
     * after 1000 ms while the player is still playing, so polling ends on its own when playback
     * stops. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService != null) {
                SeekBar sb = seekBar;
                if(sb != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        sb.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        sb.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Posting on the seek bar view ties the callback to that view;
                        // updateSeekBar starts the same loop when it finds the player playing.
                        sb.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180262_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads are shown is decided by the shared AdHelper for this activity, using the key
        // "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity classes come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means no toolbar color was given, so the controls bar keeps its current
     * background; the foreground is always passed on to the single-argument overload, where -1
     * means use the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int toolbarBackground, int toolbarForeground) {
        if(toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            LinearLayout layout = ((LinearLayout)findViewById(R.id.music_controls));
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarForeground);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If that permission is now granted and a ringtone request is pending, the chain goes on
        // to the storage permission check; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    checkRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go through intents to the
     * bound service, while previous and next act on the player only when it is playing this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the service this playlist and starts it at the playlist's current
                // index, or at 0 when there is no playlist. Nothing happens before the service is
                // bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(i);
                    // Records the play action in analytics under the Audio category.
                    String action = eventName();
                    String label = getString(R.string.Audio180262_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180262");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the player is on another playlist, previous and next only move the local
                // cursor and redraw the rows; nothing starts playing until play is pressed.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // stored mode, and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // starting from the mode held in the preferences.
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
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores the saved fields, then either builds the
        // playlist at once or asks the playlist manager for it, and finally applies the theme
        // colors.
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180262_activity_title);

        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated view keeps whatever id its own layout gives it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
        // their visibility often; the other buttons only need a click listener.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list is a RecyclerView with a vertical LinearLayoutManager; the manager is kept
        // because scroll position is saved and restored through it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the fields written by onSaveInstanceState, under the same keys, so an open or
        // pending track info dialog and the refresh state survive recreation.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored right away so the controls show the last status before the
            // player reconnects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the playlist manager is not already loading, an expandable playlist is loaded from
        // its saved JSON file. The maximum age is one day (DateUtils.DAY_IN_MILLIS, 86,400,000
        // ms), or 0 when a track info dialog is being restored or fetched.
        if(!Audio180262_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180262_track_types, R.array.Audio180262_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!(showingTrackInfo || pendingTrackInfoItem != null) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built here from the file, title,
                // description and type arrays, with the stored shuffle and repeat modes, and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key names this playlist; expandPlaylist builds its playlist with the same
                // key.
                expander.key = "Audio180262/playlist_555936_531164_180262";
                expander = expander.withTracks(this,
                        R.array.Audio180262_track_files,
                        R.array.Audio180262_track_titles,
                        R.array.Audio180262_track_descriptions,
                        R.array.Audio180262_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is still working for an earlier instance, for example after a rotation,
            // so its result will arrive as a broadcast once onStart registers the receiver. Only a
            // first start has to compute the flags, since a recreation restored them from the
            // bundle.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180262_track_types, R.array.Audio180262_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Asks for the refresh spinner while an expansion is running; with no menu yet,
            // showRefreshProgress only records the request.
            if(Audio180262_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors(int) take the foreground color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets activeColor from the argument, or, when it is -1, from the text color of the toolbar
     * theme; if there is no such theme, the previous value stays. inactiveColor is derived from
     * activeColor through the theme when there is one, and equals it otherwise. Transport buttons
     * and texts get the active color, while shuffle and repeat start inactive until their update
     * methods recolor them by mode.
     */
    private void applyThemeColors(int toolbarForeground) {
        if(toolbarForeground == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = toolbarForeground;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if(current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if(total != null) {
            total.setTextColor(activeColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case IDD_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing with OK and cancelling clear showingTrackInfo, so a
                            // dismissed dialog is not reopened after recreation.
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
            case IDD_GETTING_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so a late result is not shown afterwards.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(IDD_GETTING_INFO);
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
        if(id == IDD_TRACK_INFO) {
            // Each section (artist, album, year, stream status, description) is shown with its
            // heading and divider only when its text is non-empty, and hidden otherwise. An empty
            // title shows the track_has_no_title string.
            if(showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the view is laid out; the offset
                        // comes from onSaveInstanceState, so the description keeps its place
                        // across a rotation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == IDD_GETTING_INFO) {
            // Live streams are queried with RemoteTrackInfoTask2 for stream metadata. Other tracks
            // get their tags read from a bundled asset or from the remote URL.
            final AudioItem item = pendingTrackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    final String uri = item.url;
                    // A live stream whose URI last returned a bad page is not fetched again. The
                    // dialog goes straight to empty info. onError records the URI that failed.
                    if(isNewBadHtml(uri)) {
                        // The item stays in pendingTrackInfoItem while the fetch runs, so
                        // onSaveInstanceState can keep the request and onCreate can restore it.
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            public void onError(String badUri, int code) {
                                // Remembering the failing URI makes isNewBadHtml return false for
                                // it, so the next request for the same stream skips the download
                                // and shows empty info at once.
                                lastBadHtml = badUri;
                                showTrackInfo(item, TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // On success the progress dialog is removed and the track info dialog opens.
                    // An empty tag title falls back to the item's title, the stream section is
                    // cleared, and the description always comes from the playlist item.
                    MetadataListener listener = new MetadataListener() {
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // A file that could not be read shows the item's own title and
                            // description.
                            if (metadata == null) {
                                showTrackInfo(item, null);
                                return;
                            }
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(IDD_GETTING_INFO);
                            trackInfoTitle = metadata.title.length() > 0 ? metadata.title : item.title;
                            trackInfoArtist = metadata.artist;
                            trackInfoAlbum = metadata.album;
                            trackInfoYear = metadata.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(IDD_TRACK_INFO);
                        }
                    };
                    // Asset paths are relative to the playlist's folder when it has one. For
                    // example, folder "music" and file "a.mp3" give "music/a.mp3", while an empty
                    // or null folder leaves "a.mp3".
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.url;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            String path = filename;
                            if(baseFolder != null && !"".equals(baseFolder)) {
                                path = baseFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks are read from their URL with
                        // RemoteTrackInfoTask, through the same listener.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // No item to describe: the progress dialog is removed from a posted runnable,
                // after this prepare call returns, and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(IDD_GETTING_INFO);
                            Toast.makeText(Audio180262.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // A prepared player supplies the share text: its now-playing text unless that is
                // empty or the no_track string, followed by the URL when the item allows sharing
                // it. This branch uses the player's track even when it plays another playlist.
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.shouldShareUrl()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else {
                    // Without a prepared player, the text describes the local current item, if
                    // there is one.
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }
                // With nothing else to say, the share text names the station resolved from
                // lastTrackId.
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNameResolver.resolve(this, lastTrackId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls the list to the current track, using the player's position only when it
                // plays this playlist.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat entries apply only when a playlist exists; without one they are passed to
            // the superclass.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh:
                // Refresh saves the scroll position and player state, then asks the manager to
                // rebuild the playlist from the resource arrays; the result arrives as
                // PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                String action = eventName();
                String label = getString(R.string.Audio180262_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180262");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the playlist manager service to load the saved JSON file if it is not older than
     * maxAge. The answer arrives as PLAYLIST_LOADED, which installs the playlist, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.action.LOAD", null, this, Audio180262_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180262_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager an unexpanded playlist with the same key and current modes through its
     * static setter, then starts the expansion with the four resource array ids and the file name.
     * SAVE_AFTER_EXPANDING asks the manager to save the result itself, and the spinner stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180262_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180262/playlist_555936_531164_180262";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio180262_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180262_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180262_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180262_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180262_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180262_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState, or row 0 when none was saved.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180262);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own private file. It is separate from the shared
            // file returned by getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A deferred play of track 0 happens only when the player is stopped, or paused on a
            // different playlist, so a paused player on this playlist is not restarted.
            if(refreshPending && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && ! playlistMatches)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    protected void onPause() {
        // The scroll position and player state are saved on every pause, so refreshList can
        // restore them when the list is rebuilt.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180262_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the player if needed. The START action and player
        // type 0 are carried on the bind intent.
        if(!(serviceBound || bindRequested)) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, which matches the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The player reports state, now-playing text, position, track changes and errors
            // through these broadcasts; all of them go to AudioServiceReceiver.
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

        if(setRingtoneReceiver == null) {
            // Outcome broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            // Outcome broadcasts of the playlist manager for load, save, expansion and errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !(Audio180262_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindRequested here allows onStart to bind again after the activity comes back.
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        audioCacheService = null;
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes updateSeekBar and setTrackTitle look them up again, and
        // a null trackTitleView lets updateSeekBar refill the title from the player.
        trackTitleView = null;
        seekBar = null;

        // The blinker is restarted by onServiceConnected when the player is still paused.
        if(blinker != null) {
            blinker.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Removes the spinner and clears any deferred spinner request.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled so its listener does not open dialogs on a destroyed
        // activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            playTrack(position);
            String action = eventName();
            String label = getString(R.string.Audio180262_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180262");
        }
    }

    /**
     * The pending ringtone type (1 ringtone, 2 notification, 3 alarm, as in the context menu
     * groups) and its track. The type also serves as the permission request code, and -1 means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the request and checks the storage permission. If it is missing, it asks for it,
     * after a rationale dialog when the platform suggests one, with the type as request code, and
     * the answer is handled in onRequestPermissionsResult. If it is granted, the type is mapped to
     * its RingtoneManager constant, setRingtoneFor runs at once, and the pending values are
     * cleared.
     */
    private void checkRingtonePermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        // Check for the external storage runtime permission
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio180262.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                            /*
                                            At this point, the "pendingPermissionRequest" value contains the request type.
                                            We do not clear it until the async permission request is complete in "onRequestPermissionsResult()"
                                            */
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                            /*
                            At this point, the "pendingPermissionRequest" value contains the request type.
                            We do not clear it until the async permission request is complete in "onRequestPermissionsResult()"
                             */
            }
        } else {
            // Types outside 1 to 3 set nothing, but the pending values are still cleared.
            int ringtoneType;
            switch(pendingPermissionRequest) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFor(pendingTrackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFor(pendingTrackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFor(pendingTrackIndex, ringtoneType);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        int ringtoneType;
        switch(requestCode) {
            case 1:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFor(pendingTrackIndex, ringtoneType);
                }
                break;
            case 2:
                if(results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFor(pendingTrackIndex, ringtoneType);
                }
                break;
            case 3:
                if(results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFor(pendingTrackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
        // answer is true; from then on it comes from Settings.System.canWrite.
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant it is
        // given. Dismissing with back goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request, then offers to open the system screen where this package can be
     * allowed to modify settings. That screen is opened with request code 50, so onActivityResult
     * can resume the chain; declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isNotCellularPhone to be true.
            if(ringtoneEnabled && isNotCellularPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true when there is no telephony service or it reports a phone type other than
     * PHONE_TYPE_NONE, and false only for a device that reports PHONE_TYPE_NONE.
     */
    private boolean isNotCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Each sound type goes through two gates. Without the write-settings grant the
                    // user is first sent to the system screen, otherwise the storage permission is
                    // checked next; a disabled type does nothing but still counts as handled.
                    if(ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4: {
                    // Shares the chosen row's text. If that text is empty, it falls back to the
                    // station name resolved from lastTrackId.
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        String share = "";
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null) {
                                share = buildNowPlayingText(audioItem);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, StationNameResolver.resolve(this, lastTrackId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11:
                    // Queues a download that starts playing when done, but only for downloadable,
                    // non-live items. When the cache service is not bound, the same request is
                    // sent as a DOWNLOAD intent with AUTOPLAY true.
                    if(playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(item1.url, false, true);
                            } else {
                                Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            String action = eventName();
                            String label = getString(R.string.Audio180262_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180262");
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    // The same download without autoplay: through the bound cache service, or as
                    // an intent with AUTOPLAY false.
                    if(playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(item1.url, false, false);
                            } else {
                                Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if(item1 != null) {
                            audioCacheService.cancelDownload(item1.url);
                        }
                    }
                    handled = true;
                    break;
                case 14: {
                    // Groups 14 and 15 both play the chosen row and record the play in analytics.
                    playTrack(trackIndex);
                    String action = eventName();
                    String label = getString(R.string.Audio180262_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180262");
                    handled = true;
                    break;
                }
                case 15: {
                    playTrack(trackIndex);
                    String action = eventName();
                    String label = getString(R.string.Audio180262_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180262");
                    handled = true;
                    break;
                }
                case 16:{
                    // Pauses only when the player holds this playlist and the chosen row is its
                    // current track, so pausing another row has no effect.
                    boolean sameTrack = false;
                    if(audioService != null && playlist != null) {
                        sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    }
                    if(sameTrack) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    handled = true;
                    break;
                }
                case 17:{
                    // Stops under the same condition as pause: the chosen row must be the player's
                    // current track in this playlist.
                    boolean sameTrack = false;
                    if(audioService != null && playlist != null) {
                        sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    }
                    if(sameTrack) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    // Restarts a track from its beginning. The current track is sought to 0 in the
                    // player, and the saved cache progress for the row's URI is reset when the
                    // cache service is bound. The rows are redrawn only if something changed.
                    if(audioService != null && playlist != null) {
                        boolean sameTrack = false;
                        sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean refresh = false;
                        if(sameTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                        if(refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 6:
                    if(playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if(item1 != null) {
                            item1.type.isLiveStream();
                            // Storing the item before showDialog matters, because onPrepareDialog
                            // for IDD_GETTING_INFO reads it to start the fetch.
                            pendingTrackInfoItem = item1;
                            showDialog(IDD_GETTING_INFO);
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    // Deletes the cached copy of the row's URL, through the bound service or
                    // through a DELETE intent when it is not bound.
                    if(playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if(item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.url);
                            } else {
                                Intent i = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if(parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem child = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(child != null) {
                    child.setChecked(true);
                }
            }
        }
        parentItem = menu.findItem(R.id.repeat_mode);
        if(parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch(mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem child = subMenu.findItem(id);
                if(child != null) {
                    child.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * The refresh item of the current options menu; null while there is none, which makes
     * showRefreshProgress defer its request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Puts the spinner layout on the refresh item when it exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view and also drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call and enables it only while the player holds this
     * playlist. For a prepared player it sets the maximum to the duration, fills both time labels
     * (-1 shows 0:00), refreshes the title when the title view is not cached, and starts the
     * once-a-second poll if the player is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is nulled by onStop and playTrack, so the title is only
                    // refreshed from the player after one of those.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only when it plays this playlist; moves
                // made by code update nothing here. The elapsed time follows the finger even when
                // the player does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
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
            } else {
                // Without a player on this playlist the bar is disabled but keeps its last value.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Both time setters look the view up once and cache it; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor, then plays the row only if the adapter returns an item for it. The
     * service receives the playlist, autoplay off, and a play intent with the index. If the
     * service is not bound, the same intent is used to bind; otherwise the seek bar is refreshed
     * at once.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if(audioItem != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setShouldResume(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
                startService(i);

                trackTitleView = null;

                if(!serviceBound) {
                    bindRequested = true;
                    bindService(i, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    /**
     * The fetch now running for the track info dialog, or null. The dialog's cancel, onDestroy and
     * showTrackInfo clear it.
     */
    Cancelable trackInfoTask;
    int trackInfoScrollY;

    /**
     * Inflated by onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * The texts shown in the track info dialog. They are saved and restored with the instance
     * state, so the dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be shown; onPrepareDialog fills the view only
     * when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; it is parcelled into the instance state so the fetch
     * can be repeated after recreation.
     */
    AudioItem pendingTrackInfoItem;
    private static final String CACHE_DATA_FILE = "Audio180262_cache.dat";

    /**
     * Declared volatile; it is written by the live stream fetch's onError and read through
     * isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * The playlist is passed to the manager through its static setter before the SAVE intent
     * starts, so the service finds it when it handles the request.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.action.SAVE", null, this, Audio180262_PlaylistManager.class);
        i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180262_playlist.json");
        Audio180262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives a
     * rotation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only when the player is bound and isSamePlaylist matches its playlist with this
     * activity's. Most controls use it to decide between driving the player and moving the local
     * cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the outcome broadcasts of SetRingtoneService; both branches are empty, so
         * nothing is shown for success or failure here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value. Its callers pass only the type they were given
     * by the three permission paths.
     */
    private String ringtoneTypeName(int type) {
        String name = null;
        switch(type) {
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
     * Checks in order: external storage must be mounted, the playlist and a valid item must exist,
     * the item must not be a live stream, and a ringtone also needs isNotCellularPhone to be true.
     * Each failure shows its own toast; otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType) {
        if(! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if(!isNotCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over while the service is unbound or the new playlist is null. When
        // the service has no playlist at all, the new one is handed over directly.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.beginComparison();
                // When the service's playlist equals the activity's, the index is left alone. When
                // isSamePlaylist says it is a different playlist, the method returns and the
                // service keeps its own.
                if(!servicePlaylist.equals(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused as long as it still points at the item the
                    // service plays. Otherwise the item is looked for in the new playlist, first
                    // as an item and then by URL; for example, a track at URL u that sits at row 4
                    // of the new list gives index 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the player's state, so the rows show the same play
                // or pause state as before.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Used by the fetch callbacks. It clears the task and pending item at once, then posts the UI
     * work to the main thread. Null or empty metadata gives a title-only dialog. Otherwise the
     * stream's song title is appended below the item title after a blank line, and a status block
     * lists online state, listeners, peak, maximum and bitrate; artist, album and year are cleared
     * so their sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(IDD_GETTING_INFO);
                    // The empty metadata is detected by reference comparison with
                    // TrackMetadata2.empty().
                    if(result != null && result != TrackMetadata2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if(result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(IDD_TRACK_INFO);
                    // Picks the analytics label by whether the URL differs from lastBadHtml; after
                    // onError has stored this URL, the second label is logged.
                    if(isNewBadHtml(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Builds the listening_to text for a track. With no title, the URL is used, or an empty
     * string. With a title, the present parts of artist, album and year are added in parentheses
     * and, when allowed, the URL after a space. For example, title "Song", artist "A" and year
     * "1999" with no album give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if(audioItem != null) {
            title = audioItem.title;
            if(title == null || title.length() == 0) {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.url;
                } else {
                    title = "";
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String meta = " (";
                    if (hasArtist) {
                        meta += artist;
                        if (hasAlbum) {
                            meta += ", " + album;
                        }
                        if (hasYear) {
                            meta += ", " + year;
                        }
                    } else if (hasAlbum) {
                        meta += album;
                        if (hasYear) {
                            meta += ", " + year;
                        }
                    } else if (hasYear) {
                        meta = meta + year;
                    }
                    meta += ")";
                    title += meta;
                }
                if(audioItem.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * SHUFFLE tints the button with the active color and keeps its image. SEQUENTIAL and any other
     * mode reset the shuffle image and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the player's
     * playlist. The player's list is reshuffled only when there is no local playlist or
     * hasSameOrder reports a different order. The mode is then shown, stored under PLAYLIST_MODE
     * with a synchronous commit, and announced by toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color. Any other mode is drawn
     * like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            switch(mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the player and the local playlist, shows it, stores it under REPEAT_MODE
     * with a synchronous commit, and shows a toast only when a message is given, which the menu
     * paths do not do.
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
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, where the scroll position is kept.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode name. The fallback to the playlist, then the service, then
     * OFF is used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if(audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if(audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is) together with the playlist's player
     * state and current index in the activity's own preferences, with a synchronous commit.
     * refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the player is on this playlist, so a player busy with other
     * content does not change these controls. State changes redraw the rows afterwards, so row
     * icons follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button early, stops the blink and resets
                        // position and elapsed time to 0:00 while the title is refreshed from the
                        // player.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped resets the bar and time, shows the play button, stops the
                            // blink and blanks the title unless it already reads no_track.
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing goes through updateSeekBar, which sets the duration and
                            // restarts the once-a-second poll.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the elapsed time.
                            updatePlayPauseButtons(false);
                            if(blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and time directly, without waiting for the
                    // next poll.
                    SeekBar sb = seekBar;
                    if(sb != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        sb.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text is shown as no_track. New text that arrives while the player is
                    // stopped and the title shows anything else blanks the title instead.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // Player error messages replace the track title; a broadcast without a message
                    // changes nothing.
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if(message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * The pause button shows only while playing and while the player is on this playlist;
     * otherwise the play button shows. Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE: View.GONE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True for a non-null URI that differs from the last one that failed; while lastBadHtml is
     * null, any non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * True only with a cache service, a non-empty URI and an existing file at the cache
     * path.
     */
    private static boolean isCachedIn(AudioCacheService cacheService, String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Runs in the background after the cache service connects, and brings the cache records of
     * every row in line with storage and the player. Rows marked cached lose that mark when
     * storage is unreadable or the file is gone. The result is true if any record changed, which
     * makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio180262 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean state_changed = false;
            Playlist playlist;
            AudioCacheService cacheService;
            // Nothing is done unless the activity holds both a playlist and a bound cache service;
            // the loop also stops as soon as the task is cancelled.
            if ((playlist = activity.playlist) != null && (cacheService = activity.audioCacheService) != null) {
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                AudioService audioService = activity.audioService;
                if(audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    if(isPlayingThisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the player is on another playlist, an empty item stands for the
                        // current one, so isSameTrack matches no row.
                        currentItem = AudioItem.empty();
                    }
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when storage is not readable or
                                    // the cached file is missing.
                                    if (!storageReadable || !isCachedIn(cacheService, uri)) {
                                        cacheService.setCached(uri, false);
                                        state_changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when storage is writable. Live and
                                // non-downloadable items are skipped.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    state_changed = true;
                                }
                            }
                            // The player's current row gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused. It is set on every
                            // pass even if unchanged, so it counts as a change.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        state_changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        state_changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    state_changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are checked; play states are left
                    // untouched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.url;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!storageReadable || !isCachedIn(cacheService, uri)) {
                                        cacheService.setCached(uri, false);
                                        state_changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(state_changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does not redraw, so a late result cannot touch the list after
            // onStop.
            Boolean state_changed = (Boolean)result;
            if(!isCancelled() && state_changed) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local
     * one, takes the stored modes, is reconciled with the player, redrawn and shown in the
     * indicators. A missing saved file starts an expansion, and an expansion error removes the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Read before playlist is replaced, so it tells whether the player had no playlist
                // or the old one; only then does the player also receive the new one.
                boolean playerWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio180262_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if(playerWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if(audioService != null) {
                        if(isPlayingThisPlaylist()) {
                            // The blink is restarted when a playlist arrives while the player is
                            // paused on it.
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                if(blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expansion path does the same as loading but does not save, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playerWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio180262_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(playerWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is removed even when no expanded playlist could be read.
                hideRefreshProgress();
            } else if("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING removes the spinner; other statuses are ignored. valueOf
                // throws for a status name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the prefix and joins it with "event"; with the fixed prefix "Audio" the result
     * is "audio_event".
     */
    private static String eventName() {
        String prefix = "Audio";
        if(prefix != null && prefix.length() > 0) {
            prefix = prefix.toLowerCase() + "_";
        } else {
            prefix = "";
        }
        return prefix + "event";
    }

}
