/*
 * Runs the screen for one audio playlist. It lists the tracks in a RecyclerView, sends commands to
 * a bound AudioService as start-service intents, and tracks the service's state through
 * broadcasts. A fixed playlist is built straight from resource arrays. An expandable one is
 * loaded, expanded and saved by the Audio180325_PlaylistManager service, which reports back by
 * broadcast, and the result is read from that manager's static current-playlist slot. AudioService
 * and AudioCacheService are bound in onStart and unbound in onStop, and binding the cache starts a
 * background pass that reconciles each row's cache state. Shuffle and repeat modes are kept in
 * shared preferences, which take priority over the in-memory playlist. Row context menus can set a
 * track as a sound through SetRingtoneService once permissions are granted, and can also share,
 * download or open a two-stage track info dialog.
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
import android.graphics.drawable.Drawable;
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

public class Audio180325 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Texts shown by the track info dialog (id 2). They are filled by showTrackInfo or by the
     * metadata listener in onPrepareDialog, written to the saved state and read back in onCreate,
     * so an open dialog keeps its content across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the view, onPrepareDialog reapplies it, and every new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is up, or null when no lookup is
     * pending. It is parcelled into the saved state, and a non-null restored value counts as
     * restoring track info in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null as soon as a result or error arrives.
     */
    Cancelable trackInfoTask;
    /**
     * Root of the info dialog layout, inflated in onCreateDialog(2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * URL of the last live stream whose lookup failed with code -1 or -3. isNewBadHtml compares
     * against it so that URL is not queried again. It is written in the lookup's error callback
     * and read on the UI thread, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, so it can be
     * saved, restored and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK button and its cancel
     * both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh animation is requested before the options menu has created the refresh
     * item. onCreateOptionsMenu checks it and starts the animation once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the playlist comes from the manager service. It also governs saving in
     * onStop and reloading in onRestart, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected and refreshList start track 0. onCreate clears it, and each of
     * those paths clears it again after use.
     */
    private boolean scrollToCurrentPending;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheListener cacheLoader;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Resource id handed to StationNameResolver.resolve when share text comes out empty. It starts
     * at -1.
     */
    int fallbackTextId = -1;
    /**
     * Context-menu group (1 to 3) and row saved while a permission step is pending, so the later
     * callbacks know what to set. A value of -1 means nothing is pending, and every end of the
     * flow resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start as white at alpha 0xDF. applyThemeColors replaces them: the active color
     * marks enabled controls and modes that are on, and the inactive color marks modes that are
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int backgroundColor;
    /**
     * audioBound turns true only when the connection callback runs. audioBindRequested blocks a
     * second bindService call while the first is still pending. onStop resets both after
     * unbinding, so the next onStart binds again.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheBound;

    /**
     * Feature switches for the row context menu. onCreateItemContextMenu adds an entry only when
     * its flag is set, and onContextItemSelected checks the flag again before acting. Only sharing
     * is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Keeps the share action in the options menu, pinned to the action bar; when false, the item
     * is removed.
     */
    private boolean shareVisible = true;

    /**
     * Visibility the blink task applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. Lookup
     * callbacks use it to swap dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate. It stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Cache reconciliation started by the cache connection. onStop cancels it so a late result
     * does not touch a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Blinks the current time while playback is paused.
    private RepeatingTask repeatingTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible, so the current time alternates between shown and
            // hidden. The task is started on Paused, and every other path stops it and forces the
            // view visible, so the time is never left hidden.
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

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static ad helper whether ads are on for this screen, using the key
        // "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180325_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text. An item without a title uses its URL. Otherwise, non-empty artist,
     * album and year are added in brackets. For example, "Song", "Band" and "Live" give "Song
     * (Band, Live)". A link item also appends its URL.
     */
    private String buildListeningText(AudioItem item) {
        // A null item leaves listeningTo empty. So does an item whose title and URL are both
        // empty.
        String listeningTo = "";
        if (item != null && (item.title == null || item.title.length() == 0)) {
            if (item.url != null && item.url.length() > 0)
                listeningTo = item.url;
        } else if (item != null) {
            listeningTo = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Only non-empty parts go into the brackets, joined by ", " in the order artist,
            // album, year. An item with album "Live" and no artist or year gives "Title (Live)".
            if (hasArtist || hasAlbum || hasYear) {
                listeningTo += " (";
                if (hasArtist) {
                    listeningTo += artist;
                    if (hasAlbum) {
                        listeningTo += ", " + album;
                    }
                    if (hasYear) {
                        listeningTo += ", " + year;
                    }
                } else if (hasAlbum) {
                    listeningTo += album;
                    if (hasYear) {
                        listeningTo += ", " + year;
                    }
                } else if (hasYear) {
                    listeningTo += year;
                }
                listeningTo += ")";
            }
            // For items that should share their URL, the URL follows the text after one space. If
            // the text is empty, the URL stands alone.
            if (item.shouldShareUrl()) {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += item.url;
            }
        }
        // The text always passes through the listening_to format string, including when
        // listeningTo is empty.
        return getString(R.string.listening_to, listeningTo);
    }

    private static String getAnalyticsEvent() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so every instance of this screen shares one ad helper.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180325_activity_title);
        // Inflates the control bar into the stub. With an inflated id of NO_ID, the inflated root
        // keeps the id from the music_controls layout itself, which applyThemeColors later looks
        // up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Button fields are looked up only when still null. All six controls send their clicks to
        // onClick on this activity.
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
        // The layout must contain R.id.recycler; there is no null check before setHasFixedSize.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // These keys must match the ones written in onSaveInstanceState. A lookup that was in
        // flight, or an open info dialog, marks this as restoring track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown again at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        scrollToCurrentPending = false;
        // When the manager is neither loading nor expanding, the playlist source is chosen here.
        // For an expandable list, the manager is asked to load its JSON, with a maximum age of one
        // day on a plain start and 0 when track info is being restored.
        if (!Audio180325_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180325_track_types,
                    R.array.Audio180325_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays. It uses
                // the same key as expandPlaylist and the persisted modes, and it is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180325/playlist_555936_531164_180325";
                Playlist.PlaylistExpander loaded = expander.withTracks(this, R.array.Audio180325_track_files,
                        R.array.Audio180325_track_titles,
                        R.array.Audio180325_track_descriptions,
                        R.array.Audio180325_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. A fresh start
            // recomputes the flags, a restore keeps the saved ones, and an expansion in progress
            // keeps the refresh spinner running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio180325_track_types, R.array.Audio180325_track_files);
            }
            if (Audio180325_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is the value of AudioManager.STREAM_MUSIC, so the hardware volume keys change media
        // volume while this screen is in front.
        setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; the rest dispatches on the view id.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play does nothing until the service is bound. It first hands the service this
            // screen's playlist, then starts the track at the playlist's current index, or at 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio180325.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getString(R.string.Audio180325_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180325");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio180325.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio180325.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service already plays this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the rows are redrawn, without starting
            // playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio180325.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it plays this playlist, and otherwise
            // only the local cursor advances, with reason MANUAL.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio180325.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as on,
            // so it switches to SEQUENTIAL.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else{
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode. For
            // example, a tap while on ONE_TRACK selects ALL_TRACKS and shows repeating_all_songs.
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

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service instance, which is read here and cast to
            // the concrete service type.
            ServiceBinder binder = (ServiceBinder) service;
            AudioService svc = (AudioService) binder.serviceReference.get();
            Audio180325.this.audioService = svc;
            Audio180325.this.audioBound = true;
            // The UI is refreshed as soon as the service is known. A paused service restarts the
            // time blink.
            Audio180325.this.updatePlaybackUi();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (repeatingTask != null) {
                    repeatingTask.start();
                }
            }
            if (Audio180325.this.playlist != null && Audio180325.this.audioService != null) {
                Playlist audioServicePlaylist = Audio180325.this.audioService.getPlaylist();
                boolean changed = true;
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without resuming. When the service holds the same playlist, this screen takes
                // the service's instance instead, so both share one current index and state, and
                // the adapter is rebound to it.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    Audio180325.this.audioService.setPlaylist(Audio180325.this.playlist);
                    Audio180325.this.audioService.playerType = 0;
                    Audio180325.this.audioService.setShouldResume(false);
                } else {
                    changed = Audio180325.this.playlist.isSamePlaylist(audioServicePlaylist);
                    if (changed) {
                        Audio180325.this.playlist = audioServicePlaylist;
                        Audio180325.this.audioService.playerType = 0;
                        Audio180325.this.audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                if (scrollToCurrentPending) {
                    playTrack(0);
                    scrollToCurrentPending = false;
                }
            }
            // The indicators are redrawn from the persisted modes once the service is attached.
            Audio180325.this.updateShuffleIndicator(getShuffleMode());
            Audio180325.this.updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept.
            Audio180325.this.audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService svc = (AudioCacheService) binder.serviceReference.get();
            Audio180325.this.cacheService = svc;
            Audio180325.this.cacheBound = true;
            // On connection, the cache service is asked to queue a save under
            // "Audio180325_cache.dat", then reconciliation starts.
            Audio180325.this.cacheService.queueSave("Audio180325_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            Audio180325.this.cacheSyncTask = new CacheSyncTask();
            Audio180325.this.cacheSyncTask.audio = Audio180325.this;
            Audio180325.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and loader are cleared; the cacheService reference is kept.
            Audio180325.this.cacheBound = false;
            Audio180325.this.cacheLoader = null;
        }
    };

    private void playTrack(int position) {
        // The playlist's current index moves even when the service is not bound yet. Playback
        // needs both a row item from the adapter and a service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setShouldResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio180325.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi look it up again and set
                // the new track's title, because it writes the title only when that field is null.
                trackTitleView = null;
                // When not yet bound, the service is bound with the same play intent, and the
                // connection callback refreshes the UI. Otherwise the UI is refreshed now.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
        return;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for no row, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getString(R.string.Audio180325_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180325");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // The item id carries the row position, so onContextItemSelected recovers the row from
        // getItemId. The ringtone entry appears only on phone devices.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the row position. An id of -1 goes to the superclass unhandled. Groups 11
        // to 19 are not created in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound groups first check their flag. They need the write-settings permission
                // before the storage step, so without it the system settings screen is opened
                // first.
                case 1:
                    if (!ringtoneEnabled) break;
                    if (canWriteSettings()) {
                        requestSetAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (!notificationEnabled) break;
                    if (canWriteSettings()) {
                        requestSetAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (!alarmEnabled) break;
                    if (canWriteSettings()) {
                        requestSetAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Share builds the same text as the share action for the chosen row and falls back
                // to the station name when it is empty. A missing item or playlist produces a
                // toast instead of an intent.
                case 4:
                    if (!shareEnabled) break;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String listeningTo = buildListeningText(selectedItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        StationNameResolver.resolve(this, fallbackTextId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Live streams and items that cannot be downloaded are skipped. A bound
                        // cache service downloads directly with autoplay on; otherwise a DOWNLOAD
                        // intent carrying the URL and the autoplay flag starts the service.
                        if ((null != selectedItem) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent2 = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        context, AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                                intent2.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent2);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio180325_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180325");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Same as group 11, but the download does not start playback afterwards.
                        if ((null != selectedItem) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, false);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent2 = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        context, AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                                intent2.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; there is no intent
                    // fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getAnalyticsEvent();
                    getString(R.string.Audio180325_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180325");
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getString(R.string.Audio180325_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180325");
                    break;
                // Pause acts only when the row is the current track of the playlist the service is
                // playing; any other row does nothing.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needPlayTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (needPlayTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent2 = new Intent(audioService.getPauseAction(), null, Audio180325.this, audioService.getClass());
                            startService(intent2);
                        }
                    }
                    break;
                case 17:
                    // Stop uses the same guard as pause: the row must be the service's current
                    // track in this playlist.
                    if ((audioService != null) && (playlist != null)) {
                        boolean needPlayTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (needPlayTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent2 = new Intent(audioService.getStopAction(), null, Audio180325.this, audioService.getClass());
                            startService(intent2);
                        }
                    }
                    break;
                case 18:
                    // Restart on the playing track seeks the service to 0 and resets its saved
                    // progress. For another row, only the saved progress is reset, and only when
                    // the cache is bound. The rows are redrawn only if something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean needPlayTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean needRefreshList = false;
                        if (needPlayTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needRefreshList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                needRefreshList = true;
                            }
                        }
                        if (needRefreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Deletes the cached copy, either directly through the bound service
                            // or through a DELETE intent carrying the URL.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.url);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent2 = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
                                        context, AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selectedItem.url);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Records the item and shows progress dialog 3. onPrepareDialog(3)
                            // then starts the lookup that later replaces it with dialog 2.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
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

    private String getSoundTypeName(int ringtoneType) {
        // Maps RingtoneManager types to their labels. Callers pass RingtoneManager constants, not
        // menu group numbers, and any other value throws IllegalArgumentException.
        String soundType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    // requestType is the context menu group (1 ringtone, 2 notification, 3 alarm).
    private void requestSetAsSound(final int requestType, final int position) {
        // The pending request is stored first, so the permission dialog and result callbacks can
        // still find the row.
        pendingRequestType = requestType;
        pendingRequestIndex = position;
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED) {
            // With storage permission already granted, the group number maps to its
            // RingtoneManager type, the sound is set, and the pending request is cleared.
            switch (requestType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending group (1 to 3), read when OK
                                    // is tapped, so onRequestPermissionsResult can map it back to
                                    // a sound type.
                                    ActivityCompat.requestPermissions(Audio180325.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }
                    });
        } else {
            // No rationale needed: the permission is requested directly, again using the group
            // number as the request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        }
    }

    private void requestWriteSettingsPermission(final int requestType, final int position) {
        // Stores the pending request, then offers to open the system screen that grants
        // write-settings to this package. The outcome comes back to onActivityResult under request
        // code 50.
        pendingRequestType = requestType;
        pendingRequestIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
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
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, the permission is checked again. When granted, the stored
        // request continues into the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestSetAsSound(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu groups. When granted, the stored row is set as the
        // matching sound. An empty grantResults array, as on an interrupted request, sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared on every outcome, including unrelated request codes
        // handled by the superclass.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    // ringtoneType: 1 ringtone, 2 notification, 4 alarm.
    private void setAsSound(int position, int ringtoneType) {
        // External storage must be mounted, and the row must be a valid, non-live item. A ringtone
        // also needs a phone device, while notification and alarm sounds are allowed anywhere; for
        // example, type 4 on a device without telephony still starts the service.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((isPhoneDevice()) || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type, and does the work away from the activity.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the bound service is playing this screen's
            // playlist, so another list's events never touch these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for null or any
                // other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible, and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (repeatingTask != null) {
                            if (Audio180325.this.currentTimeView != null) {
                                repeatingTask.stop();
                                Audio180325.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Audio180325.this.seekBar != null) {
                            Audio180325.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (repeatingTask != null) {
                            if (Audio180325.this.currentTimeView != null) {
                                repeatingTask.stop();
                                Audio180325.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (repeatingTask != null) {
                            repeatingTask.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (Audio180325.this.seekBar == null) {
                            Audio180325.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio180325.this.seekBar != null) {
                            Audio180325.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (repeatingTask != null) {
                            if (Audio180325.this.currentTimeView != null) {
                                repeatingTask.stop();
                                Audio180325.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (Audio180325.this.statusText != null
                                && !Audio180325.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio180325.this.seekBar != null) {
                    // The position is applied only while a seek bar is cached, and is formatted
                    // the same way as in updatePlaybackUi.
                    int progress = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                    Audio180325.this.seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real status is
                // shown, new text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that makes each row's cache record match the files on storage and the
     * player's state. The caller must set audio before execute. It returns whether any record
     * changed, so the UI thread redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio180325 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs a playlist and a bound cache. Readable storage is required to confirm cached
            // files, and writable storage is required to start queued downloads.
            if (audio.playlist != null && audio.cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isStorageReadable();
                boolean autodownload = NetworkUtils.isStorageWritable();
                if (audio.audioService != null) {
                    // The playing item is the service's current item only when the service plays
                    // this playlist. Otherwise a placeholder from AudioItem.empty() stands in.
                    boolean isPlaylistPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem playingItem = (isPlaylistPlaying) ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = audio.playlist.size();
                    for (int itemIndex = 0; itemIndex < numTracks; itemIndex++) {
                        // Checked on every row, so onStop's cancel(true) ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(itemIndex);
                        if (item != null) {
                            String url = item.url;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (audio.cacheService.contains(url)) {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                // A record marked cached is downgraded when its file is missing or
                                // storage is unreadable. For example, with storage unreadable,
                                // every cached record in the list is marked uncached.
                                if (cacheItem.cached) {
                                    boolean canPlay = false;
                                    if (cacheAvailable && audio.cacheService != null
                                            && url != null && url.length() > 0) {
                                        File file = new File(audio.cacheService.getPath(url));
                                        if (file.exists()) {
                                            canPlay = true;
                                        }
                                    }
                                    if (!canPlay) {
                                        audio.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                // The state is read from the record fetched before setCached. A
                                // QUEUED row starts a download without autoplay when storage is
                                // writable. A row still marked PLAYING or STREAMING that is not
                                // the service's current track is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autodownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isPlayingItem) {
                                        audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state, and this counts as a change even when the
                            // value is unchanged.
                            if (isPlaylistPlaying && isPlayingItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the cached-file check runs; play states are
                    // left untouched.
                    int numTracks = audio.playlist.size();
                    for (int itemIndex = 0; itemIndex < numTracks; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(itemIndex);
                        if (item != null) {
                            String url = item.url;
                            if (audio.cacheService.contains(url)) {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean canPlay = false;
                                    if (cacheAvailable && audio.cacheService != null
                                            && url != null && url.length() > 0) {
                                        File file = new File(audio.cacheService.getPath(url));
                                        if (file.exists()) {
                                            canPlay = true;
                                        }
                                    }
                                    if (!canPlay) {
                                        audio.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. Rows are redrawn only when the pass changed something and was
            // not cancelled.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && changed) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void loadPlaylist(long staleAfter) {
        // Asks the manager to load the JSON playlist file with the given maximum age. The answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.action.LOAD",
                null, this, Audio180325_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180325_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", staleAfter);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.action.SAVE",
                null, this, Audio180325_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180325_playlist.json");
        // The playlist goes into the manager's static slot before the SAVE intent is sent, so it
        // is in place when the service starts.
        Audio180325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Builds an empty playlist with the same key, modes and class name as in onCreate and puts
        // it in the manager's static slot. The manager then gets the four resource array ids,
        // asked to save after expanding, and the refresh spinner starts.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.action.EXPAND",
                null, context, Audio180325_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180325/playlist_555936_531164_180325";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist p = expander.build();
        Audio180325_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180325_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180325_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180325_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180325_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180325_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // A color of -1 means: take it from the toolbar theme.
    private void applyThemeColors(int trackInfoColor) {
        // Without an explicit color, the active color is the toolbar theme's text color, or keeps
        // its current value when there is no toolbar theme. The inactive color is derived from the
        // active one, and equals it when there is no theme.
        if (trackInfoColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = trackInfoColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }
        // Transport buttons and time texts take the active color. Shuffle and repeat start with
        // the inactive color until their indicators are updated.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current icon and only tints it active. SEQUENTIAL and any other
            // mode reset the shuffle icon and tint it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable shuffleOff = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(shuffleOff);
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable shuffleOnOff = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(shuffleOnOff);
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reorders this screen's playlist at once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when its order differs from this screen's.
            // When both hold the same instance, the shuffle above already applied and is not
            // repeated.
            boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            boolean changed = true;
            if (playlist != null) {
                changed = !audioServicePlaylist.hasSameOrder(playlist);
            }
            if (shuffle && changed) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE with commit, which writes synchronously, so
        // getShuffleMode reads it back at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the control-bar toggle shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK gets its own icon. ALL_TRACKS shares the OFF icon and is told apart only
            // by the active tint.
            switch (repeatMode) {
                case OFF:
                    Drawable repeatOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatOff);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable repeatOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(repeatOne);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatAll);
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable def = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(def);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the playlist and the indicator are all updated. The mode is then persisted
        // under REPEAT_MODE, which getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and reused, so each new message replaces the text
            // of the previous one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished info lookup is cancelled so its callback does not post dialogs for a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon when visible, and removed otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Scrolls the list to the current track through the adapter's helper.
            case R.id.goto_current_track:
                handled = true;
                PlaylistAdapter.scrollToCurrentTrack(this, isPlaylistPlaying(), audioService, layoutManager);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the expanded playlist arrives.
                handled = true;
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio180325_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180325");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                // Both shuffle items report unhandled after changing the mode, so the superclass
                // also sees them.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; otherwise the superclass handles
                // them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String listeningTo = "";
                // With a prepared service, the text comes from its now-playing text, skipping
                // empty and no_track values, plus the current item's URL if it should be shared.
                // Otherwise it comes from the playlist's current item, and an index of -1 leaves
                // it empty.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.url;
                    }
                } else if (playlist != null) {
                    int idx = playlist.getCurrentIndex();
                    if (idx != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listeningTo = buildListeningText(audioItem);
                    }
                }
                // Empty share text falls back to the station name resolved from fallbackTextId.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            StationNameResolver.resolve(this, fallbackTextId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio180325.this, audioService.getClass());
                    startService(intent);
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before showing the menu, the radio items that match the persisted shuffle and repeat
        // modes are checked. An unknown repeat mode checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause records the scroll position, the player state and the current track.
        savePosition();
        retainingInstance = false;
    }

    private boolean isPlaylistPlaying() {
        // True when the bound service holds the same playlist as this screen, whether or not audio
        // is actually playing.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service is on this playlist. For
        // example, a service playing another list still shows the play button here.
        boolean playPaused = false;
        if (isPlaying) {
            playPaused = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPaused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPaused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields. Each of the artist, album, year, stream
        // and description sections is hidden entirely, heading and rule included, when its text is
        // empty. An empty title shows track_has_no_title.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                boolean hasShoutcast = false;
                boolean hasDescription = false;
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    hasArtist = true;
                }
                if (hasArtist) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    hasAlbum = true;
                }
                if (hasAlbum) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    hasYear = true;
                }
                if (hasYear) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    hasShoutcast = true;
                }
                if (hasShoutcast) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    hasDescription = true;
                }
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the new
                            // description has been laid out.
                            scrollView.post(new Runnable() {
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
        } else if (id == 3) {
            // Dialog 3 starts the lookup for trackInfoItem. A live stream queries its metadata
            // unless its URL is the last known bad one, in which case it shows empty metadata at
            // once.
            final AudioItem item = trackInfoItem;
            String url = null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        trackInfoItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 shoutcast) {
                                showTrackInfo(item, shoutcast);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Codes -1 and -3 mean invalid html: the URL is not queried
                                // again, and the dialog opens with empty metadata.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 shoutcastTask = new RemoteTrackInfoTask2(listener);
                        trackInfoTask = shoutcastTask;
                        url = item.url;
                        shoutcastTask.execute(url);
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata trackInfo) {
                            // Runs on the lookup's callback. It clears the pending state, then
                            // posts to the main thread to swap the progress dialog for the info
                            // dialog, using empty strings when no metadata came back.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the asset folder, prefixed with the playlist folder
                    // when one is set. For example, folder "music" and URL "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            url = item.url;
                            String baseDirName = playlist != null ? playlist.folder : null;
                            if (baseDirName != null && !"".equals(baseDirName)) {
                                url = baseDirName + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, dialog 2 opens without the
                            // trackInfo fields being reset, so it shows the values they already
                            // hold.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are read remotely from their URL.
                        RemoteTrackInfoTask id3Task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = id3Task;
                        url = item.url;
                        id3Task.execute(url);
                    }
                }
            } else {
                // With no item, the info dialog opens with the current fields and the case is
                // logged to analytics.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int trackInfoColor) {
        // A background color of -1 keeps the current control-bar background; any other value
        // repaints it. Text and icon colors are then applied.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(trackInfoColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its children. OK and cancel both mark the dialog as closed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog. The next
                // showDialog(3) then builds a fresh one, and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // OK and Cancel share one listener, which tells them apart by the button code in which.
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists, ads are refreshed and the manager's status is checked
        // again. EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180325_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The audio service is bound with a START action and player type 0 unless it is bound or a
        // bind is already pending. The cache service is bound on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so every start registers it exactly once.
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls now; if the service is not bound yet, the seek bar is disabled
        // until the connection callback refreshes again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio180325_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The audio service is unbound only when the bind completed. The cache is unbound
        // unconditionally.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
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
        // Cached views are dropped so the next refresh looks them up again. The blink stops with
        // the time left visible.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (repeatingTask != null) {
            repeatingTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is deferred through startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Also cancels a deferred start, so a later menu creation does not start the spinner.
        startProgressWhenReady = false;
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.beginComparison();
                // When the service's playlist is not equal to this screen's playlist field, it is
                // kept unless it is the same playlist as the new one. In that case the service's
                // current track is located in the new list: first by the service's own index if it
                // still points at that track, then by item, then by URL, and only a valid index is
                // applied.
                if (!audioServicePlaylist.equals(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int idx = audioServicePlaylist.getCurrentIndex();
                    if (idx == -1 || !AudioItem.sameTrack(audioServicePlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem itemToFind = audioService.getCurrentItem();
                        if (itemToFind != null) {
                            idx = newPlaylist.indexOf(itemToFind);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(itemToFind.url);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The new playlist takes the player's state, and the service then receives it with
                // player type 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this screen is decided before the playlist is
                // replaced. It is false when unbound or when the service holds a different list,
                // and true when the service has no playlist at all.
                boolean isPlaying = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isPlaying = false;
                }
                // The persisted modes are read first and reapplied, so a loaded playlist does not
                // bring its own modes.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist p = Audio180325_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is saved back through the manager. Afterwards a
                    // paused service on this list restarts the time blink.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if ((isPlaylistPlaying())
                                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (repeatingTask != null) {
                                repeatingTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, but without saving, since expansion was already asked
                // to save. The spinner stops whether or not a playlist arrived.
                boolean isPlaying = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isPlaying = false;
                }
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist p = Audio180325_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner. valueOf throws if the STATUS extra is
                // not a PlaylistStatus name.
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

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with -1 (no such row) stored as 0. These
            // activity-private preferences are separate from the mode preferences, and refreshList
            // reads listIndex back.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup item is saved only when one exists. The scroll offset is read from the
        // info view only while the dialog is showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Preferences take priority, and a missing key yields SEQUENTIAL, so the playlist and
        // service fallbacks are reached only when getPrefs returns null. A stored name that is not
        // a ShuffleMode makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Same order as getShuffleMode, with OFF as the default when nothing is stored.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // Named preferences shared by shuffle and repeat modes, separate from the activity-private
        // ones used for the scroll position.
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter, with this activity as all three listeners; later
            // calls only swap the adapter's playlist. The saved scroll position is then restored.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null == adapter) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, this.playlist, R.layout.audio_list_row_audio180325));
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int idx = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(idx);
                }
            }
            // With a pending request, track 0 starts when the service is stopped, or is paused on
            // a different list.
            if (scrollToCurrentPending && playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                scrollToCurrentPending = false;
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call. It is disabled unless the service plays
        // this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // Once prepared, the bar's maximum is the duration. A position or duration of -1
                // shows 0:00. While playing, progressUpdater is scheduled one second out.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeking happens only on user drags and only when the service plays this
                // playlist. The time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Updates the bar and the time, then reposts itself every 1000 ms while the service is
            // playing. The chain ends when playback stops or when no seek bar is cached.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String text) {
        // The time view is looked up lazily and cached. A missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view check, so the text is saved even when no title view
        // exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isPhoneDevice() {
        // Counts as a phone when there is no telephony manager or its phone type is not NONE. A
        // device with no telephony radio reports NONE and returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Write-settings must be granted at runtime only from API 23; older versions always return
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isNewBadHtml(String id3Url) {
        // True only for a non-null URL that differs from lastBadHtml. For example, if lastBadHtml
        // is "u" and the URL is "u", the result is false and the lookup is skipped.
        boolean newBadHtml = false;
        if (id3Url != null) {
            if (!id3Url.equals(lastBadHtml)) {
                newBadHtml = true;
            }
        }
        return newBadHtml;
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 shoutcast) {
        // The pending lookup state is cleared on the calling thread; the dialog work is posted to
        // the main thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result, or the object returned by TrackMetadata2.empty() (compared by
                    // identity), shows just the item title. Otherwise the song title follows after
                    // a blank line, for example "Radio", separator, separator, "Tune".
                    if (shoutcast == null || shoutcast == TrackMetadata2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = "";
                        // An online value of 0 is shown as offline, and any other value as online.
                        if (shoutcast.online != 0) {
                            trackInfoShoutcast += getString(R.string.metadata_status_online);
                        } else {
                            trackInfoShoutcast += getString(R.string.metadata_status_offline);
                        }
                        // Status, listeners (current and unique), peak, max and bitrate lines are
                        // joined with the system line separator.
                        trackInfoShoutcast += lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                shoutcast.currentListeners, shoutcast.uniqueListeners);
                        trackInfoShoutcast += lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcast.peakListeners);
                        trackInfoShoutcast += lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcast.maxListeners);
                        trackInfoShoutcast += lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }
                    // Stream items show no artist, album or year. The description comes from the
                    // playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Checked after the error callback may have recorded the URL as bad, so the
                    // analytics label reflects this lookup's outcome.
                    if (isNewBadHtml(audioItem.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }
}
