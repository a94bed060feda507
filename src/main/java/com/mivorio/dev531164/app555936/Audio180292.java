/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks each track's cache state. onStart binds both services and registers
 * three broadcast receivers, and onStop undoes that work, so the service and receiver fields are
 * only usable between those two calls. The playlist is either built at once from resource arrays
 * or, when expandable, loaded, expanded and saved by the Audio180292_PlaylistManager service,
 * which hands its result back through a static cached playlist plus a broadcast that
 * PlaylistManagerReceiver handles. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the activity's playlist and the service's playlist. A track info dialog (id 2)
 * is filled from tag or stream metadata fetched behind a progress dialog (id 3), and context menu
 * groups map to ringtone saving, sharing, caching and playback commands.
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

import com.mivorio.dev531164.app555936.CacheItem.CacheState;
import com.mivorio.dev531164.app555936.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555936.Playlist.ExpandMode;
import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the adapter's row click and context menu listener and as the click listener for every
 * control bar button, so all user input on the list and the controls reaches this one object.
 */
public class Audio180292 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the options menu exists;
     * onCreateOptionsMenu starts the animation once refreshMenuItem is known. It is saved in the
     * bundle so a pending spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when it is
     * set and removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Flipped by every blinkTimer tick; the value before the flip decides whether the current time
     * is shown or hidden on that tick.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheListener cacheLoadTask;
    /**
     * Started from the cache connection callback each time the cache service connects, and
     * cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * These three flags gate the ringtone, notification sound and alarm sound entries in
     * onCreateItemContextMenu and the matching groups 1 to 3 in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Gates the per-track share entry (context menu group 4) and its handling.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is forced visible with its
     * icon or removed from the menu.
     */
    private boolean showShareAction = true;
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity asks the same helper in shouldShowAds.
     */
    private static MivorioActivity.AdHelper sActivityHelper = new MivorioActivity.AdHelper();
    // The ImageButton that controls playing.
    private ImageButton playButton;

    // The ImageButton that controls pausing (as opposed to STOP'ing) a track
    private ImageButton pauseButton;

    // The app's Playlist.
    private Playlist playlist;

    /**
     * Handed to StationNameResolver to name the station when the share text built from the current
     * track comes out empty.
     */
    int currentFeedId = -1;

    /**
     * The pending ringtone request: type 1 is ringtone, 2 notification, 3 alarm, and -1 means
     * none. It is kept across the write settings screen and the runtime permission prompt and
     * cleared on every decline, cancel or result.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index for the pending request; -1 with no request. onActivityResult only resumes when
     * both this and the type are not -1.
     */
    private int pendingTrackIndex = -1;

    //
    //Track Info Dialog data
    //
    private View trackInfoView;
    /**
     * Text of the track info dialog; all six are saved in onSaveInstanceState and read back in
     * onCreate, so an open dialog shows the same content after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, captured on save and applied by a posted
     * scrollTo in onPrepareDialog; each new dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so
     * a recreated activity reruns the fetch, and cleared when the info arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch; the progress dialog's cancel handler and onDestroy cancel it,
     * and the result callbacks set it back to null.
     */
    Cancelable trackInfoTask;
    // The most recent url whose 7.html info was requested.
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Reused toast for short status messages.
    private Toast toast = null;
    // True while the track info dialog is shown.
    boolean showingTrackInfo;

    // The text color to use.
    private int normalColor = 0xdfffffff;

    // The color used for inactive indicators.
    private int accentColor = 0xdfffffff;

    // The background color of the music controls.
    private int backgroundColor;

    // UI thread handler to update transient status text.
    private final Handler uiHandler = new Handler();

    // The AudioService this activity binds to for playback.
    private AudioService audioService;

    /**
     * Non-null from the cache connection callback until onStop sets it back to null.
     */
    private AudioCacheService cacheService;

    /**
     * True between onServiceConnected and unbinding. serviceBindRequested is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind the
     * playback service twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    /**
     * Whether the track arrays describe an expandable playlist; decides between manager-driven
     * loading and building the list directly, and whether onStop and onRestart involve the
     * manager.
     */
    private boolean playlistExpandable;

    // Play the first track once the playlist and service are ready.
    private boolean pendingLoad;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation seen in onCreate; -1 until then or when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Links the activity to the playback service: on connection it adopts or hands over the
     * playlist, restarts the pause blink and refreshes the seek bar and mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder obj) {
            ServiceBinder binder = (ServiceBinder) obj;
            // The binder holds the service through serviceReference; the code assumes get()
            // returns the live service here.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Called before the playlist hand-off, so the seek bar reflects whatever the service
            // was already playing.
            updateSeekBar();

            // onStop stopped the blink, so a service that is still paused restarts it on
            // reconnection.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // If this playlist is being played, update the service with any changes
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply receives this playlist; when it already holds
                // the same playlist, the activity adopts the service's instance instead, so both
                // sides and the adapter share the object the service advances.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service playlist as the activity playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    // Tell the adapter about the new playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // pendingLoad asks for the first track once a playlist and service both exist; it
                // is cleared so the request fires once.
                if (pendingLoad) {
                    playTrack(0);
                    pendingLoad = false;
                }
            }

            // Both indicators are drawn from the modes stored in preferences, not from the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Links the activity to the cache service and, on each connection, schedules a save and a
     * reconciliation of row states with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder obj) {
            ServiceBinder binder = (ServiceBinder) obj;
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            // Asks the cache service to save its state to this activity's own cache file.
            cacheService.queueSave("Audio180292_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheStatusTask = new CacheStatusTask();
            // The task reads playlist, services and views through this field, so it must be set
            // before execute.
            cacheStatusTask.activity = Audio180292.this;
            cacheStatusTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Dropping the flag lets later code see the service is gone; cacheService itself is
            // cleared only in onStop.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        // Each tick toggles the current time text. Starting from blinkVisible false, tick 1 hides
        // it and sets the flag true, tick 2 shows it again, and so on until stop.
        public void run() {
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

    // The SeekBar progress updater
    private SeekBar seekBar;
    /**
     * Refreshes the seek bar and current time, and reposts itself one second later only while the
     * service reports playing, so it stops by itself after a pause or stop; updateSeekBar starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Posting through the seek bar ties the callback to that view; onStop drops
                    // the seekBar field, which also ends the loop on its next run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final String getActivityType() {
        // Type label passed to the MivorioActivity base class.
        return "Audio";
    }

    @Override
    protected final void applyThemeColors(int bgColor, int color) {
        // -1 leaves the background color untouched; any other value is stored and painted on the
        // control bar.
        if (bgColor != -1) {
            backgroundColor = bgColor;
            LinearLayout llTrackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llTrackControls != null)
                llTrackControls.setBackgroundColor(backgroundColor);
        }

        // Text and icon colors go through the private overload, which also derives the inactive
        // color.
        applyThemeColors(color);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180292_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ad display is decided by the shared helper with the "none" key.
        return sActivityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Inflates the layout via the base class, so every findViewById below depends on
        // audio_main being set by then.
        super.onCreate(icicle);

        setActivityTitle(R.string.Audio180292_activity_title);

        // The control bar is a ViewStub that is swapped for the music_controls layout; NO_ID keeps
        // the inflated root's own id instead of overriding it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control is optional: buttons missing from the layout just get no listener.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ibPrev = (ImageButton) this.findViewById(R.id.prev);
        if (ibPrev != null)
            ibPrev.setOnClickListener(this);
        ImageButton ibNext = (ImageButton) this.findViewById(R.id.next);
        if (ibNext != null)
            ibNext.setOnClickListener(this);
        ImageButton ibShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null)
            ibShuffle.setOnClickListener(this);
        ImageButton ibRepeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (ibRepeat != null)
            ibRepeat.setOnClickListener(this);

        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because saveListIndex and refreshList read and
        // restore the scroll position through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        // Restore saved state.
        if (icicle != null) {
            // Show Track Info dialog or not
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            // Restores the url whose stream info failed, so that stream is not fetched again after
            // recreation.
            lastBadHtml = icicle.getString("LastBad7Html");
            // The item for which the Track Info dialog was being prepared (if any)
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // Track info is being restored when a fetch was pending or the dialog was open; either
            // case forces a fresh load below.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            // Track Info text items
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            // If the status text is initialized, copy the value.
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the refresh spinner request, the refresh item's presence and the expandable
            // flag, so a recreated activity keeps the menu consistent while the manager is still
            // working.
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Cleared here, so neither the saved state nor a previous instance starts playback on its
        // own.
        pendingLoad = false;

        // When the playlist manager is idle, the list is loaded or built now; when it is busy, its
        // result will arrive by broadcast and nothing is built here.
        if (!Audio180292_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays; an expandable list goes through the
            // manager, any other list is built locally.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180292_track_types, R.array.Audio180292_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use the saved list unless it is older than one day (always reload while track info is pending)
                long delay = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS/* one day */ : 0L;
                // The outcome arrives in PlaylistManagerReceiver: PLAYLIST_LOADED installs the
                // list and PLAYLIST_NOT_LOADED starts an expansion.
                loadPlaylist(delay);
            } else {
                // A list that is not expandable is built synchronously from the resource arrays
                // with the saved shuffle and repeat modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as expandPlaylist uses, so both paths build their playlist under one
                // identity.
                expander.key = "Audio180292/playlist_555936_531164_180292";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(
                        this,
                        R.array.Audio180292_track_files,
                        R.array.Audio180292_track_titles,
                        R.array.Audio180292_track_descriptions,
                        R.array.Audio180292_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A fresh start while the manager is busy recomputes the flags; after recreation the
            // bundle values read above are kept.
            if (icicle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180292_track_types, R.array.Audio180292_track_files);
            }
            // Shows the spinner while the manager expands; startRefreshAnimation defers it through
            // startProgressWhenReady when the menu does not exist yet.
            if (Audio180292_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, parent);

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 derives the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Runs before each showing of a managed dialog: for id 2 it copies the saved track info fields
     * into the view, and for id 3 it starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Only fills the view when the dialog is flagged as showing and onCreateDialog has
            // inflated trackInfoView.
            if (showingTrackInfo && trackInfoView != null) {
                // Update the view.
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title falls back to the track_has_no_title string.
                if (tv != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));

                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text when the value is non-empty and hides all three
                // otherwise; views missing from the layout are skipped.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text is laid
                        // out; trackInfoScrollY is 0 for a new dialog and the saved value after
                        // recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Copied to a final local because the listeners below run later, after the field may
            // have been cleared.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch stream status remotely; other tracks read tags from the asset
                // or url.
                if (audioItem.type.isLiveStream()) {
                    // A stream whose url matches lastBadHtml is not queried again and goes
                    // straight to the empty-metadata dialog.
                    if (isNewBadHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 trackMetadata) {
                                showTrackInfoDialog(audioItem, trackMetadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // This stream is not asked again; the dialog opens with empty
                                // metadata.
                                lastBadHtml = url;
                                showTrackInfoDialog(audioItem, TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 shoutcastTask = new RemoteTrackInfoTask2(listener);
                        // Stored so the progress dialog's cancel handler and onDestroy can cancel
                        // this request.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfoDialog(audioItem, TrackMetadata2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    // Tag path: fills artist, album and year from the metadata, keeps title and
                    // description from the playlist item and clears the stream status text before
                    // showing dialog 2.
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata trackMetadata) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Dismisses and discards the progress dialog before the info dialog is
                            // shown.
                            removeDialog(3);
                            // Without tags the artist, album and year are blanked, so an earlier
                            // track's details never show.
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = trackMetadata != null ? trackMetadata.artist : "";
                            trackInfoAlbum = trackMetadata != null ? trackMetadata.album : "";
                            trackInfoYear = trackMetadata != null ? trackMetadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            // Analytics label for the tag metadata path.
                            AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    // Bundled assets are read through an asset file descriptor; anything else is
                    // treated as a url for the remote task.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when set: folder "music" and url
                            // "a.mp3" give "music/a.mp3", while a null or empty folder leaves
                            // "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which sends the flow to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                // The empty-metadata dialog is posted, so the dialog work runs
                                // after onPrepareDialog returns.
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfoDialog(audioItem, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed on the next loop turn and
                // the failure is logged.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Builds dialog 2 (track info with an OK button) and dialog 3 (indeterminate progress while
     * fetching); other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Get the layout for the track info dialog
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = alertDialogBuilder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not restore a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        // The listener used to indicate the cancel action.
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling with a running fetch stops it and clears the pending item;
                        // without one the dialog just closes.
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
     * Fills the dialog fields for a stream: with no metadata only the item title is used; with
     * metadata the song title is appended after a blank line and the listener figures are listed
     * one per line.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata2 trackMetadata) {
        // Compares by identity with the shared empty instance that the error paths pass.
        if (trackMetadata == null || trackMetadata == TrackMetadata2.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String delim = System.getProperty("line.separator");
            // For title "Station" and song "Song", with a "\n" separator the result is
            // "Station\n\nSong".
            if (trackMetadata.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + delim + delim + trackMetadata.getSongTitle();
            else
                trackInfoTitle = audioItem.title;

            // Any nonzero online value reads as online; the four lines after it add listener
            // counts and the bitrate.
            trackInfoShoutcast = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            trackInfoShoutcast += delim + getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners));
            trackInfoShoutcast += delim + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners));
            trackInfoShoutcast += delim + getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners));
            trackInfoShoutcast += delim + getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
        }
        // Stream metadata carries no tags, so artist, album and year are cleared so an earlier
        // track's values never show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once and posts the dialog switch, so the callback can come from
     * either the task or the IOException path.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata2 trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Picks the analytics label from the same url check used to decide whether the
                    // stream was queried.
                    if (isNewBadHtml(audioItem.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True only for a non-null url different from the last failing one; a null url gives false,
     * and with lastBadHtml null any non-null url gives true.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml))
            return true;
        return false;
    }

    // True if the cached file of the url exists on storage, using the given cache service.
    private static boolean isCachedFileAvailable(AudioCacheService service, String url) {
        // The checks short-circuit, so no File is built for a null or empty url or a missing
        // service.
        return service != null && url != null && url.length() > 0
                && new File(service.getPath(url)).exists();
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * True only when the service exists and isSamePlaylist matches this activity's playlist
     * against the service's; many controls use this to choose between commanding the service and
     * acting on the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The stored name defaults to SEQUENTIAL; ShuffleMode.valueOf throws IllegalArgumentException
     * for a stored name not in the enum. The playlist, service and SEQUENTIAL fallbacks apply only
     * when the preferences cannot be read.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local and service playlists, redraws the indicator, stores the mode
     * and shows msg when non-empty.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service playlist is not reshuffled when it already has the same order as the
                // local one, which covers both sides sharing one object after the hand-off in
                // onServiceConnected.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        // Update shuffle indicator.
        updateShuffleIndicator(shuffleMode);
        // Save mode preference.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        // Report shuffle status.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * SHUFFLE tints the current icon with the normal color; every other mode resets the shuffle
     * icon and tints it with the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors getShuffleMode: the preference value wins with OFF as its default, and the playlist,
     * service and OFF fallbacks only apply without preferences.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Tells the service and the local playlist, redraws the indicator, stores the mode and shows
     * msg when non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // Update repeat indicator.
        updateRepeatIndicator(repeatMode);
        // Save mode preference.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Report repeat status.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the normal color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so ALL_TRACKS ends up in
                    // the normal color.
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the normal color from the argument, or from the toolbar theme's text color when it is
     * -1, then derives the inactive color and tints every control.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else
            normalColor = color;

        // Without a toolbar theme attribute the inactive color equals the normal color, so off
        // indicators look the same as on ones.
        accentColor = normalColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(normalColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator retint them for the current modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(normalColor);
    }

    @Override
    protected void onDestroy() {
        // Cancels the metadata fetch so its callback cannot show dialogs for a destroyed activity,
        // then drops the service reference.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu: the share item is shown or removed, and the refresh item is
        // kept only for expandable playlists.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            // Held so startRefreshAnimation and stopRefreshAnimation can swap the item's action
            // view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts the spinner that was requested before the menu existed.
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class helper with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                // Unknown repeat modes check the off item.
                switch (getRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track with the service's position when this playlist is
                // playing.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList returns to it when
                // the new list arrives.
                saveListIndex();
                expandPlaylist();
                eventName();
                getString(R.string.Audio180292_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180292");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item passes to the base class.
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text plus the item url when
                // allowed, then the local current item's label, and finally a "listening to" line
                // with the station name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                String subject = text.length() == 0
                        ? getString(R.string.listening_to, StationNameResolver.resolve(this, currentFeedId)) : text;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Returns false after switching, so the base class also sees the item.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent as a start command with the service's stop action.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Granted write access continues with the storage step for the saved request;
            // otherwise the request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // Saves the dialog flags, pending fetch, track info text, menu flags and status text for
        // onCreate to read back.
        super.onSaveInstanceState(icicle);

        // Save the item for which the Track Info dialog is being prepared (if any)
        if (pendingTrackInfoItem != null)
            icicle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        icicle.putString("LastBad7Html", lastBadHtml);
        // Save the dialog state.
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save current scroll y position.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save Track Info text items
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);

        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Restored in onCreate, which also puts it back in the title view.
        icicle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and track each time the activity leaves the foreground.
        saveListIndex();

        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        // Binds the services and registers the receivers for the period between onStart and
        // onStop.
        super.onStart();

        // Reads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;

        // Binds only when not bound and no bind is pending; onStop clears both flags after
        // unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action with player type 0 is also the intent the service receives on
            // binding.
            intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; onStop unbinds it each time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered once per start and unregistered and nulled in
        // onStop, so each gets at most one registration.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service may not be connected yet, in which case the seek bar is disabled;
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Releases everything onStart acquired and saves the playlist if needed.
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio180292_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stops the cache reconciliation, which reads service fields about to be released.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // onServiceConnected starts the blink again when playback is still paused.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Unbinds the playback service only when bound and clears both flags so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheConnection);
        cacheService = null;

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

        // Dropping the cached views makes the next setTrackTitle and updateSeekBar look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any pending spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If playlist was updated, redisplay it.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180292_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS/* one day */);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Save the list position and playback state in the activity's preferences.
     */
    private void saveListIndex() {
        // Stores the first fully visible row (0 when none is fully visible), plus the playlist's
        // player state and current index when a playlist exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            // getPreferences(0) is this activity's own file, separate from getPrefs;
            // refreshList reads listIndex back from it.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        // getCurrentIndex() may be -1 when no track is selected.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE command starts, because
     * the manager reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.action.SAVE", null, this, Audio180292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180292_playlist.json");
        Audio180292_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved list file; a list older than maxAgeMillis is reported as
     * not loaded, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.action.LOAD", null, this, Audio180292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180292_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the manager an empty playlist template with the current modes and the ids of the four
     * track arrays; it expands them, saves the result and broadcasts PLAYLIST_EXPANDED. The intent
     * uses the application context.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180292_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180292/playlist_555936_531164_180292";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio180292_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180292_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180292_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180292_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180292_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180292_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands it the new playlist, restores the saved scroll
     * position and, when requested, plays the first track.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180292);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // MODE_PRIVATE is 0, so this is the same preference file saveListIndex writes with
            // getPreferences(0).
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            if (pendingLoad && playlist != null && audioService != null) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // First-track playback on a pending load depends on the service being stopped, or
                // paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused()) && !isCurrentList) {
                    playTrack(0);
                }
                pendingLoad = false;
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            eventName();
            getString(R.string.Audio180292_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180292");
        }
    }

    /**
     * Builds the long-press menu for one row: each entry's item id is the track index and its
     * group id selects the action handled in onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs a phone radio; see hasTelephony.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play hands the activity's playlist to the service and sends the current index, or 0
            // without a playlist; the current index may be -1 when nothing is selected.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getString(R.string.Audio180292_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180292");
                }
            } else if (vid == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (vid == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (vid == R.id.prev) {
                // When this playlist is playing the service moves to the previous track; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            } else if (vid == R.id.next) {
                // Same split for next: the service advances its playback, or the local playlist
                // advances with reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (vid == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 goes to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Saving a sound needs write-settings access first, then storage
                        // permission; the type and index are held in the pending fields between
                        // the two steps.
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // The label already includes the "listening to" wording; the
                                // station fallback is only reached when the label is empty.
                                String subject = buildTrackLabel(trackItem);
                                if (subject.length() == 0)
                                    subject = getString(R.string.listening_to, StationNameResolver.resolve(this, currentFeedId));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackInfoItem = trackItem;
                            // Shows the progress dialog; its onPrepareDialog starts the fetch for
                            // pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 to 19 are not added by onCreateItemContextMenu; they are handled here
                // whenever a menu supplies them.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only downloadable, non-live items are cached; a bound service downloads
                        // directly, otherwise the cache service is started with a DOWNLOAD intent.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(trackItem.url, false, true);
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                // Group 11 asks for playback after the download (AUTOPLAY true);
                                // group 12 below does the same with AUTOPLAY false.
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio180292_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180292");
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(trackItem.url, false, false);
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                            cacheService.cancelDownload(trackItem.url);
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both play the selected track.
                    playTrack(index);
                    eventName();
                    getString(R.string.Audio180292_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180292");
                    break;

                case 16:
                    // Pause and stop only act when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset;
                        // Restarting the current track seeks the service to 0 and clears stored
                        // progress; any other track only has its stored progress cleared, which
                        // needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Deletes the cached file directly or through a DELETE intent when the
                            // cache service is not bound.
                            if (cacheService != null)
                                cacheService.deleteItem(trackItem.url);
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class; every handled group returns true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Receives the results of the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's results: a loaded or expanded list replaces the activity's list, a
         * missing list starts an expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only sync the service if it plays no other playlist
                boolean syncToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through this static slot.
                Playlist restoredPlaylist = Audio180292_PlaylistManager.getCachedPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;

                    // Set the shuffle/repeat mode from preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new list and gives the list
                    // to the service.
                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the loaded list again with the modes just applied.
                    savePlaylist();

                    // Tell the AudioService about the new playlist
                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();

                    // Restarts the pause blink when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only sync the service if it plays no other playlist
                boolean syncToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist restoredPlaylist = Audio180292_PlaylistManager.getCachedPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;

                    // Set the shuffle/repeat mode from preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Tell the AudioService about the new playlist
                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus value; valueOf throws IllegalArgumentException
                // for a name outside the enum. Only ERROR_EXPANDING changes the UI.
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // Carries the current track of the service playlist over to the new playlist and hands it to the service.
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list; with a service that has no playlist the
        // new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // When the service playlist is not equal to the activity's, a service playlist for
                // a different list makes the method return without any hand-over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service index is kept if it still points at the service's current item;
                    // otherwise the current item is looked up in the new list, first as an item,
                    // then by url. For example, a current item at position 4 of the new list gives
                    // index 4; with no match the index stays -1 and is not applied.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOfUri(currentItem.url);
                        } else
                            serviceIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A BroadcastReceiver processing intents from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the service's broadcasts onto the controls and rows; everything is ignored
         * unless this activity's playlist is the one playing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing shows the now-playing text and the pause button, ends any blink
                    // and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop drops it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A real status text is blanked when playback stops; the no_track
                        // placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updateSeekBar also restarts the progress updater loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking time text that Preparing, Stopped and Playing
                        // stop.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so their playing state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Applies an explicit position from the service without waiting for the next
                    // updater tick.
                    int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a text arriving while stopped is
                // blanked when a real status is already shown.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error messages replace the track title.
                    setTrackTitle(message);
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
     * An {@link AsyncTask} that brings the cache states of the playlist items up to date.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Owning activity, set before execute; the task reads its playlist, services and views
         * through it.
         */
        Audio180292 activity;

        /**
         * Walks the playlist on a background thread and reconciles cache entries with storage and
         * playback, returning whether any entry changed so onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            // Read once, since onStop may clear the field while this loop runs.
            AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null && cacheService != null) {
                boolean storageReady = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                // With the playback service, stale playing states are reset and the current track
                // gets its live state; without it only the cached flags are checked.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The empty item matches no row, so no row counts as current when another
                    // playlist is playing.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalSize = activity.playlist.size();
                    updated = false;
                    // Checks isCancelled on every step, so onStop's cancel stops the walk early.
                    for (int index = 0; index < totalSize && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // An entry marked cached loses the flag when storage is unreadable
                                // or its file is missing.
                                if (cacheItem.cached && !(storageReady && isCachedFileAvailable(cacheService, url))) {
                                    cacheService.setCached(url, false);
                                    updated = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only when storage is writable, and never for live or
                                // non-downloadable items.
                                if (storageWritable && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        cacheService.download(audioItem.url, false, false);
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    cacheService.setStatus(url, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves it unchanged.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        cacheService.setStatus(url, CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int totalSize = activity.playlist.size();
                    updated = false;
                    for (int index = 0; index < totalSize && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (cacheService.contains(url) && cacheService.getItem(url).cached
                                    && !(storageReady && isCachedFileAvailable(cacheService, url))) {
                                cacheService.setCached(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                updated = false;
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object status) {
            // Notify the adapter to refresh.
            Boolean updated = (Boolean)status;
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Continues a sound request once write settings are allowed: asks for storage permission when
     * missing, showing the rationale first if the platform wants one, or saves right away. The
     * type (1 to 3) doubles as the permission request code.
     */
    private void requestStoragePermission(int type, final int index) {
        // Store pending permissions check
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio180292.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: save the sound for the given track and clear the pending
            // request.
            switch (type) {
                case 1:
                    saveRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No selection request pending
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user before opening the system screen that grants this app write-settings access;
     * the answer comes back in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, final int index) {
        // Store pending permissions check
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below Android M apps need no runtime grant to write settings, so the answer is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows a confirm dialog.
     *
     * @param title    : The alert message.
     * @param listener : The button handler.
     * @param oncancel : The cancel handler.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener oncancel) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(oncancel)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 save a ringtone, notification or alarm sound for the pending track when the
        // first result is a grant; other codes go to the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves a track as a system sound through SetRingtoneService after checking mounted external
     * storage, a playlist, a valid index, a non-live track and, for ringtones, telephony; each
     * failure shows a toast instead.
     */
    private void saveRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index))
                    trackItem = playlist.getItem(index);

                String errorMessage;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(Audio180292.this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio180292.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the sound type; its
                        // result is broadcast to SetRingtoneReceiver.
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio180292.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(Audio180292.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(Audio180292.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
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
        return name;
    }

    private boolean hasTelephony () {
        // No telephony manager is treated as having telephony; otherwise only PHONE_TYPE_NONE
        // counts as no phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return true;
        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text: title with artist, album and year in parentheses, plus the url when
     * the item allows sharing it, or just the url without a title. For example title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)", wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem trackItem) {
        String displayText;
        if (trackItem != null) {
            displayText = trackItem.title;
            if (displayText != null && displayText.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean displayArtist = artist != null && artist.length() > 0;
                boolean displayAlbum = album != null && album.length() > 0;
                boolean displayYear = year != null && year.length() > 0;
                if (displayArtist || displayAlbum || displayYear) {
                    displayText += " (";
                    if (displayArtist) {
                        displayText += artist;
                        if (displayAlbum)
                            displayText += (", " + album);
                        if (displayYear)
                            displayText += (", " + year);
                    } else if (displayAlbum) {
                        displayText += album;
                        if (displayYear)
                            displayText += (", " + year);
                    } else if (displayYear) {
                        displayText += year;
                    }
                    displayText += ")";
                }
                if (trackItem.shouldShareUrl()) {
                    if (displayText.length() > 0)
                        displayText += " ";
                    displayText += trackItem.url;
                }
            } else if (trackItem.url != null && trackItem.url.length() > 0)
                displayText = trackItem.url;
            else
                displayText = "";
        } else
            displayText = "";
        // A null item or one with no title and no url still returns the listening_to wrapper
        // around an empty string.
        return getString(R.string.listening_to, displayText);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so a new message replaces the text of the one showing instead
            // of queueing another.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String eventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looked up lazily on first use and kept for later calls.
     */
    private TextView currentTimeView;
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Looked up lazily like currentTimeView.
     */
    private TextView totalTimeView;
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Removes the spinner from the refresh item, if any, and clears any pending start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * With no menu yet the request is stored and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Looks up the seek bar again, then enables it and fills position, duration and title from the
     * service when this playlist is playing, otherwise disables it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, in the same units as the positions
                    // set on it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only refreshed when the cached view was dropped, as playTrack
                    // and onStop do.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set seek listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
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
                // audioService is non-null on this branch, checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private TextView trackTitleView;
    private String statusText;
    /**
     * Keeps the text in statusText so it is saved in the bundle even when the title view is
     * missing.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is only shown when playback is active and belongs to this playlist.
        if (playing && isPlayingThisPlaylist())
            playing = true;
        else
            playing = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the track, hands the playlist to the service and starts it on that index, binding
     * first when the connection is gone.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or service nothing is sent.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // Marks that the service should not resume earlier playback, since a new track is
            // being started.
            audioService.setShouldResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio180292.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forces the next updateSeekBar to look up and set the title again.
            trackTitleView = null;
            // When not bound, the play intent is reused to bind, and onServiceConnected later
            // refreshes the seek bar; otherwise it is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

}
