/*
 * Shows a list of audio tracks with play, pause, stop, previous and next controls, and passes
 * every playback command to a bound playback service as an intent. The playlist comes from a
 * playlist manager service, which loads, expands or saves it on request and answers with
 * broadcasts; PlaylistManagerReceiver then swaps in the new playlist and reconciles it with
 * whatever the playback service holds. A second bound cache service tracks downloaded copies, and
 * CacheSyncTask brings its records in line with the files and the player whenever that service
 * connects. Shuffle and repeat modes are stored in shared preferences and mirrored into both the
 * local and the service playlist. Setting a track as a ringtone, notification or alarm sound first
 * asks for the write-settings permission and then for the storage permission, carrying the request
 * in pendingType and pendingIndex between the two steps. Track details are fetched in the
 * background behind a progress dialog and then shown in a second dialog.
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
 * Acts as the click listener for its own control buttons and as the row-click and context-menu
 * listener of PlaylistAdapter. Most methods read or replace the shared playlist and audioService
 * fields, so both can be null at almost any point and each use checks them first.
 */
public class Audio180353 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.AdHelper sharedHelper = new MivorioActivity.AdHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 in this class; it is handed to StationNameResolver to build the fallback share text
     * when no track text can be found.
     */
    int appId = -1;
    /**
     * The playlist shown in the list. PlaylistManagerReceiver replaces it when a load or expansion
     * finishes, and onServiceConnected may swap it for the service's own instance, after which the
     * two share the current index and player state.
     */
    private Playlist playlist;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is open, and
     * -1 when none is. The same number is also used as the storage permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int pendingType = -1;
    /**
     * The list row the pending sound request applies to; -1 means none. It is cleared together
     * with pendingType once a request ends in any way.
     */
    private int pendingIndex = -1;
    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onStop saves the playlist and whether onRestart reloads it, and it is kept across recreation
     * in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private CacheListener pendingCacheTask;
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean blinkOn = false;
    private TextView currentTimeView;
    /**
     * Makes the elapsed-time text blink while playback is paused: each run flips blinkOn, so the
     * text alternates between visible and invisible. It is started when the service reports Paused
     * and stopped, with the text made visible again, on Stopped, Playing, Preparing and onStop.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after the change means the next run shows the opposite state, so two
                // runs give one full blink.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Bound in onStart with BIND_AUTO_CREATE and unbound in onStop. Once connected, the service
     * reference is taken from the binder and a fresh CacheSyncTask reconciles the list with the
     * cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.queueSave("Audio180353_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the list view through this reference
            // in doInBackground, so it must be set before execute.
            cacheSyncTask.activity = Audio180353.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Calls on audioCacheService are still guarded by null checks, not by this flag, so
            // the reference stays usable until it is replaced.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    /**
     * Cancelled and dropped in onStop so a sync does not keep running against an activity that is
     * no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    /**
     * Both colours start equal and are replaced by applyThemeColors during onCreate, before any
     * icon is tinted with them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the connection arrives and cleared in onStop after unbinding; playTrack uses it to
     * choose between binding and just refreshing the controls.
     */
    private boolean playerBound = false;
    private AudioService audioService;
    /**
     * Set as soon as a bind is requested so onStart and playTrack do not issue a second bind
     * before onServiceConnected arrives; reset in onStop with playerBound.
     */
    private boolean playerBindRequested = false;
    /**
     * On connection the controls are refreshed first, then the local and service playlists are
     * reconciled, then the shuffle and repeat icons are redrawn from the saved preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;

            refreshPlaybackUi();

            // Playback resumed in the paused state gets the blinking elapsed time straight away,
            // since no Paused broadcast will arrive for it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks simply takes this activity's playlist and will play
                // from it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Starts the first track once and clears the flag so a later reconnection does not
                // start it again.
                if (expandOnResume) {
                    playTrack(0);
                    expandOnResume = false;
                }
            }
            // Icons follow the stored preferences, not the service playlist's own fields.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };
    /**
     * These four flags decide which context menu entries onCreateItemContextMenu adds and which
     * actions onContextItemSelected will carry out; as set here, only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The three receivers are registered in onStart and unregistered and nulled in onStop; the
     * null test in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private int musicControlsColor;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is created. It is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Only read in onServiceConnected and refreshList; onCreate sets it to false.
     */
    private boolean expandOnResume;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The group id of each entry names the action and the item id carries the row position, which
     * is how onContextItemSelected later knows both. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. Nothing is added for an invalid position or
     * while there is no playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A row without an item still gets a generic header but no info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry needs both the flag and a phone radio, since a device
                    // with PHONE_TYPE_NONE cannot ring.
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
    }

    @Override
    public final void onItemClick(int position) {
        // Positions below zero, such as -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);

            logEvent(R.string.Audio180353_activity_title, "Play");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180353_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Routes the six control buttons by view id. Play, pause and stop are only sent while the
     * playback service is bound; previous and next move the service when it plays this playlist
     * and otherwise only move the local cursor.
     */
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Playing always means playing this activity's playlist: it is handed to the
                    // service before the play intent goes out.
                    int playIndex = 0;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = playIndex;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    logEvent(R.string.Audio180353_activity_title, "Play");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // With the service idle or on another playlist, only the highlighted row
                    // changes; the whole list is redrawn so the old and new current rows both
                    // update.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Shuffle toggles between its two modes; any mode other than SEQUENTIAL is treated
                // as on and turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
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

    /**
     * Returns true only for a non-null url that differs from lastBadHtml, the last stream whose
     * status page could not be read. A null url gives false, as does the url recorded there.
     */
    private boolean isNewBadHtml(String url) {
        boolean badHtml = false;

        if (url != null && !url.equals(lastBadHtml)) {
            badHtml = true;
        }

        return badHtml;
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * For example, title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)".
     * The uri follows after a space when shouldShareUrl is true. Without a title, the uri alone is used.
     * The result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        // With a title present the builder is never empty, so the space before the url is added
        // whenever the url is shared.
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0),
                        hasAlbum = (album != null && album.length() > 0),
                        hasYear = (year != null && year.length() > 0);
                StringBuilder str = new StringBuilder(title);

                if (hasArtist || hasAlbum || hasYear) {
                    str.append(" (");
                    if (hasArtist) {
                        str.append(artist);
                        if (hasAlbum) {
                            str.append(", ").append(album);
                        }
                        if (hasYear) {
                            str.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        str.append(album);
                        if (hasYear) {
                            str.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        str.append(year);
                    }
                    str.append(")");
                }
                if (item.shouldShareUrl()) {
                    if (str.length() > 0) {
                        str.append(" ");
                    }
                    str.append(item.url);
                }
                nowPlaying = str.toString();
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The event is sent with category "Audio", the given action and this activity's class name as
     * label.
     */
    private void logEvent(int stringId, String action) {
        getAnalyticsEvent();
        getString(stringId);
        AnalyticsHelper.logLabeledEvent("Audio", action, "Audio180353");
    }

    /**
     * maxAge is in milliseconds; onCreate passes 86,400,000 for one day. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.action.LOAD", null,
                this, Audio180353_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180353_playlist.json");
        loadPlaylistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed to the manager
     * through its static setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.action.SAVE", null,
                this, Audio180353_PlaylistManager.class);
        savePlaylistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180353_playlist.json");
        Audio180353_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Builds a placeholder playlist carrying the key, the saved shuffle and repeat modes and this
     * class name, hands it to the manager, and sends the resource ids of the four parallel track
     * arrays. The manager is asked to save after expanding and reports back with PLAYLIST_EXPANDED
     * or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio180353_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180353/playlist_555936_531164_180353";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio180353_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180353_track_files);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180353_track_titles);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180353_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180353_track_types);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180353_playlist.json");
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners;
     * later calls only hand the current playlist to the existing adapter.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio180353);

                recyclerView.setAdapter(adapter);
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the scroll position
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // Row index written by savePlaybackPosition in onPause; 0 when nothing was saved.
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Autoplay applies only if the service is stopped, or paused on some other playlist; a
            // service paused on this playlist keeps its place.
            if (expandOnResume && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                expandOnResume = false;
            }
        }
    }

    /**
     * Sets the current row locally even when nothing can be played. The service is only told to
     * play when the adapter yields an item for the index and the service is bound; the TRACK_INDEX
     * extra chooses the track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The service is given the whole playlist with playerType 0. The track actually played
            // is the TRACK_INDEX extra in the play intent.
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes the next refreshPlaybackUi look it up again and set
            // the title from the service, because refreshPlaybackUi only sets the title while this
            // field is null.
            trackTitleView = null;
            if (!playerBound) {
                playerBindRequested = true;
                // The play intent doubles as the bind intent; the bind is only made when none is
                // open or pending.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A single Toast is reused so quick toggles replace the shown text instead of queueing one
     * toast each; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A named preference file for the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name with OFF as default; valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Because getString supplies a default, the fallbacks below are only reached when no
        // preferences object is returned; they try the local playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's player state and current track when a playlist exists. Nothing is written without
     * a layout manager.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells whether the bound service holds this activity's playlist, not whether anything is
     * actually playing; false while either side is null.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this playlist, play otherwise.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();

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
     * The last title passed to setTrackTitle, kept in the instance state and compared with the
     * no_track text by AudioServiceReceiver.
     */
    private String statusText;

    /**
     * Stores the text first so it survives even when the view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Assumes a phone radio unless TelephonyManager reports PHONE_TYPE_NONE, so a missing manager
     * counts as having one.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        // See if we have a telephony service
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Returns true when one of these cases handled the item; otherwise the superclass decides.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Repeat items only count as handled with a playlist present; without one nothing
            // changes and the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;

            // The shuffle cases change the mode but leave handled false, so the return value comes
            // from the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.goto_current_track:
                handled = true;

                PlaylistAdapter.scrollToCurrentTrack(this, isPlaylistPlaying(), audioService, layoutManager);

                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                logEvent(R.string.Audio180353_activity_title, "Refresh");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text when a track is prepared and the text is not
            // the no_track placeholder, appending the item url if that item allows sharing it.
            // Otherwise the playlist's current item is described, and the station name is the last
            // fallback.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNameResolver.resolve(this, appId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to both playlists. The service playlist is only reshuffled when its order
     * differs from the local one; if they are one instance, the first shuffle already moved it and
     * a second would give the list and the player different orders.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are drawn in the active colour, ONE_TRACK with the repeat-one icon;
     * OFF and anything else get the plain repeat icon in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode in the service, then the local playlist, then the icon and preferences; each
     * step is skipped where its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only recolours the icon and keeps whatever drawable it has; the other modes reset it
     * to the shuffle icon in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so it
     * counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the request, then explains why the permission is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; cancel or the negative button drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Records the request, then asks for external storage write access. If the platform wants a
     * rationale, a dialog explains first; the request code is pendingType so
     * onRequestPermissionsResult can map it back. With the permission already granted, the sound
     * is set at once and the request cleared.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio180353.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
            }
        } else {
            // Types 1 to 3 map to ringtone, notification and alarm; other values set nothing but
            // still clear the request.
            switch (pendingType) {
                case 1:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other.
     */
    private String getSoundTypeName(int type) {
        String typeStr = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeStr;
    }

    /**
     * Hands the work to SetRingtoneService with the item, the playlist folder and the sound type.
     * It refuses with a toast when external storage is not mounted, when there is no playlist or
     * no item at the index, for live streams, and for a ringtone on a device without a phone
     * radio.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the list row and the group id the action, as set by onCreateItemContextMenu.
     * Groups 11 and 12 download the track with and without autoplay, 13 cancels a download, 19
     * deletes the cached copy, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 6 shows track
     * info.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        // An id of -1 means the entry is not tied to a row, so it goes to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Write-settings comes first; requestStoragePermission is reached either
                        // now or from onActivityResult once the user grants it.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNameResolver.resolve(this, appId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only downloadable, non-live tracks are fetched; live streams have no
                        // file to store.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it, and the AUTOPLAY extra matches the direct
                            // call's last argument.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            logEvent(R.string.Audio180353_activity_title, "Play");
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, false);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.url);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 14:
                    playTrack(index);

                    logEvent(R.string.Audio180353_activity_title, "Play");

                    break;

                case 15:
                    playTrack(index);

                    logEvent(R.string.Audio180353_activity_title, "Play");

                    break;

                case 16:
                    // Pausing only acts on the row that is the service's current track within this
                    // same playlist; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean handledPause = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                handledPause = true;
                                audioService.playerType = 0;
                                audioService.setShouldResume(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        if (handledPause) {
                            break;
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean handledStop = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                handledStop = true;
                                audioService.playerType = 0;
                                audioService.setShouldResume(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        if (handledStop) {
                            break;
                        }
                    }
                    break;

                // On the row now playing, the player seeks to 0 and the stored progress is reset.
                // On any other row only the stored progress is reset, which needs the cache
                // service. The list is redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handledRewind = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            handledRewind = playlist.isCurrentIndex(index);
                            if (handledRewind) {
                                audioService.playerType = 0;
                                audioService.setShouldResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                            }
                        }
                        if (!handledRewind) {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                handledRewind = true;
                            }
                        }
                        if (handledRewind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                    break;

                // Stores the row's item and shows the progress dialog; onPrepareDialog starts the
                // fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.type.isLiveStream()) {
                                pendingTrackItem = trackItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                pendingTrackItem = trackItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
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

    /**
     * Request code 50 is the write-settings screen. Its result code is not used; the permission is
     * checked again, and on success the storage step runs for the stored request, otherwise the
     * request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the matching sound type when the first result is a grant. The pending
     * request is cleared afterwards in every case, including unknown codes.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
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
     * Builds the controls and list, restores track-info and title state, then either loads the
     * playlist through the manager or builds it directly from the track arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180353_activity_title);

        // The controls are inflated into the stub; View.NO_ID keeps the stub's own id,
        // music_controls, on the inflated layout, which applyThemeColors later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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
        ImageButton imageButton;
        if ((imageButton = (ImageButton) findViewById(R.id.prev)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info was shown or being fetched before the restart
        boolean restart = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restart = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        expandOnResume = false;
        // While the manager is idle: expandable arrays are loaded with a one-day limit of
        // 86,400,000 ms, or 0 when recreated during track info; otherwise the playlist is built
        // straight from the four arrays and shown.
        if (!Audio180353_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio180353_track_types, R.array.Audio180353_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age;
                if (!showingTrackInfo && !restart) {
                    age = 24 * 60 * 60 * 1000;
                } else {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180353/playlist_555936_531164_180353";
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this,
                        R.array.Audio180353_track_files,
                        R.array.Audio180353_track_titles,
                        R.array.Audio180353_track_descriptions,
                        R.array.Audio180353_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio180353_track_types, R.array.Audio180353_track_files);
            }
            if (Audio180353_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the icon colour to be taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback service once, binds the cache service, registers the three receivers and
     * redraws the controls from whatever the service already reports.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this,
                    AudioService.class);
            // Binding with the START action and player type 0 creates the service if needed
            // without sending a play command.
            bindIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, stops the cache sync, unbinds both services and unregisters the receivers. Cached
     * views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio180353_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        unbindService(cacheConnection);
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
        hideRefreshAction();
        if (blinker != null) {
            blinker.stop();
        }
        // The blinker may have left the time hidden, so it is made visible before the activity
        // stops.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every key written here is read back in onCreate. The info dialog's scroll offset is captured
     * only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackinfoView != null) {
            View scrollView = trackinfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    /**
     * Cancels any running track-info fetch so its callback does not post dialog work after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position on every pause, which is what refreshList restores.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object retainedObject = super.onRetainCustomNonConfigurationInstance();

        return retainedObject;
    }

    private int lastRotation = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status triggers a new expansion
     * and a SAVED one a load.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180353_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Make sure the file was loaded recently.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Shows share as a fixed action-bar icon when enabled and removes it otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a spinner asked for before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set an icon in the ActionBar
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's createOptionsMenu with the same inflater and menu rather than
        // onCreateOptionsMenu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item;

                if ((item = subMenu.findItem(menuId)) != null) {
                    item.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default if the stored mode matches none of the cases.
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                MenuItem item;

                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;

                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;

                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;

                        break;
                }

                if ((item = subMenu.findItem(menuId)) != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removing the action view restores the plain refresh icon; clearing the flag stops
     * onCreateOptionsMenu from bringing the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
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
     * Moves the seek bar and elapsed time once a second and reposts itself only while the service
     * is playing, so it stops by itself after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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

    private TextView trackTitleView;

    /**
     * Enables the seek bar only while the service holds this playlist. When a track is prepared
     * the bar's range is the track duration, the position and total times are shown, with -1 shown
     * as "0:00", and the progress updater is started if playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service holds this playlist; the
                // time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * An iconColor of -1 takes the active colour from the toolbar theme's text colour; the
     * inactive colour is derived from the active one by the theme. Transport buttons and time
     * texts get the active colour, the shuffle and repeat indicators start inactive.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = iconColor;
        }
        // When no toolbar theme is found, inactive falls back to the active colour.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background colour of -1 leaves the controls' background as is; the font colour is passed
     * on as the icon colour.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int fontColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(fontColor);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for that uri.
     */
    private boolean cacheExists(String uri) {
        boolean exists = false;
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            File cacheFile = new File(audioCacheService.getPath(uri));
            exists = cacheFile.exists();
        }
        return exists;
    }

    /**
     * Gives the service the new playlist while keeping it on the track it is playing. If the
     * service holds a different playlist than this activity and that one is not the same playlist
     * as the new one, nothing changes. Otherwise the service's current index is kept when it still
     * points at the playing item; if not, the new playlist is searched for that item, then for its
     * url.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Returns before setPlaylist, so a service playing an unrelated playlist
                        // keeps it.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.sameTrack(
                                    servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one beyond the new playlist, leaves the new playlist's
                    // own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's state so the list shows the same
                // playing or paused status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every setPlaylist call in this class is followed by resetting playerType to 0.
            audioService.playerType = 0;
        }
    }

    /**
     * Runs through every row off the main thread and updates the cache service's records: cached
     * flags are cleared where storage is unreadable or the file is gone, queued downloads restart
     * when storage is writable, and PLAYING or STREAMING marks move to the row the player is
     * actually on. The result tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio180353 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean isCacheAllowed = NetworkUtils.isStorageReadable();
                final boolean isDownloadAllowed = NetworkUtils.isStorageWritable();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isSamePlaylist is false, so the
                    // status-setting step below is skipped for every row.
                    AudioItem currentItem = (isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked once per row, so onStop's cancel ends the loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(isCacheAllowed && activity.cacheExists(uri))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's status is taken from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it unchanged.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags can be checked.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(isCacheAllowed && activity.cacheExists(uri))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task leaves the list alone even if it had changed records.
            if (!isCancelled() && cacheChanged) {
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
     * Created with the activity on the main thread; task callbacks post dialog changes through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Track details are shown in a dialog built around an inflated view kept in trackinfoView;
     * closing it either way clears showingTrackInfo. Fetching shows an indeterminate progress
     * dialog whose cancel stops the fetch.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackinfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackinfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // If the user cancels this dialog, cancel getting the track information.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the details dialog each time it is shown and starts the fetch when the progress dialog
     * appears.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackinfoView != null) {
                TextView textView;
                boolean isSet;

                View textHeading, textLine;

                textView = (TextView) trackinfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field shows its heading, divider line and text together when it
                // has text, and hides all three when it is empty or null.
                textHeading = trackinfoView.findViewById(R.id.artist_heading);
                textLine = trackinfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackinfoView.findViewById(R.id.artist_text);
                isSet = false;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    isSet = true;
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                if (!isSet) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackinfoView.findViewById(R.id.album_heading);
                textLine = trackinfoView.findViewById(R.id.album_line);
                textView = (TextView) trackinfoView.findViewById(R.id.album_text);
                isSet = false;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    isSet = true;
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                if (!isSet) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackinfoView.findViewById(R.id.year_heading);
                textLine = trackinfoView.findViewById(R.id.year_line);
                textView = (TextView) trackinfoView.findViewById(R.id.year_text);
                isSet = false;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    isSet = true;
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                if (!isSet) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackinfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackinfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackinfoView.findViewById(R.id.shoutcast_text);
                isSet = false;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    isSet = true;
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                if (!isSet) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackinfoView.findViewById(R.id.description_heading);
                textLine = trackinfoView.findViewById(R.id.description_line);
                textView = (TextView) trackinfoView.findViewById(R.id.description_text);
                isSet = false;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    isSet = true;
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackinfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView theScrollView = scrollView;
                            // Posted so the scroll runs after layout; restores the offset saved
                            // across recreation, 0 for a new dialog.
                            theScrollView.post(new Runnable() {
                                public void run() {
                                    theScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                if (!isSet) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;
                // Live streams have their status page read by RemoteTrackInfoTask2 unless the url
                // is the one last recorded in lastBadHtml, in which case the details are shown at
                // once without stream data.
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;

                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 trackMetadata) {
                                showTrackInfo(trackItem, trackMetadata);
                            }

                            // An unreadable status page (codes -1 and -3) is not asked again.
                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 record the url; any error still shows the
                                // details with empty stream data.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = trackItem.url;
                                }
                                showTrackInfo(trackItem, TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata2.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata trackMetadata) {
                            showTrackInfo(trackItem, trackMetadata);
                        }
                    };

                    // Bundled files are opened from the app's assets and read by AssetInfoTask;
                    // other tracks go to RemoteTrackInfoTask with their url.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = trackItem.url;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                // A folder "music" and url "a.mp3", for example, open
                                // "music/a.mp3"; an empty or null folder leaves the url as is.
                                uri = playlist.folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.url});
                    }
                }
            } else {
                // Preparing the progress dialog without a track closes it again and records the
                // case as an analytics event.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Clears the fetch state at once, then builds the texts and shows the details dialog on the
     * main thread. For a live stream with data, the title gains two line breaks and the current
     * song, and the stream section lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata2 trackMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference with TrackMetadata2.empty(). For null or that value,
                    // the title is the item title alone and the stream section stays blank.
                    if (trackMetadata == null || trackMetadata == TrackMetadata2.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            // Item title "Radio" and song "Tune" give "Radio", a blank line, then
                            // "Tune".
                            trackInfoTitle = trackItem.title + lineSeparator +
                                    lineSeparator + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        trackInfoShoutcast = (
                                (trackMetadata.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                trackMetadata.currentListeners,
                                                trackMetadata.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                trackMetadata.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                trackMetadata.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, trackMetadata.bitrate));
                    }
                    // Stream metadata has no tags, so artist, album and year are cleared and their
                    // rows hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    String httpTitle;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // The analytics label depends on whether the url is recorded as having an
                    // unreadable status page.
                    if (isNewBadHtml(trackItem.url)) {
                        httpTitle = "Valid 7.html";
                    } else {
                        httpTitle = "Invalid 7.html";
                    }
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", httpTitle);
                }
            });
        }
    }

    /**
     * The tag result of the asset and remote tasks: title and description come from the item,
     * artist, album and year from the tags. A null result leaves those three blank.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = trackItem.title;
                    trackInfoArtist = (metadata != null) ? metadata.artist : "";
                    trackInfoAlbum = (metadata != null) ? metadata.album : "";
                    trackInfoYear = (metadata != null) ? metadata.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    /**
     * The info dialog state is kept in fields so onSaveInstanceState and onCreate can carry it
     * across recreation.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Volatile so a value written from a task callback is seen by the thread that next reads it.
     */
    volatile String lastBadHtml;
    /**
     * The item whose details are being fetched; set before showDialog and cleared when the result,
     * an error or a cancel ends the fetch.
     */
    AudioItem pendingTrackItem;

    /**
     * The running fetch, cancelled from the progress dialog or onDestroy.
     */
    Cancelable trackInfoTask;
    private View trackinfoView;

    /**
     * Ids handed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so another list's
     * player cannot move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = receivedIntent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    receivedIntent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControlButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopping clears a real track title but keeps the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updateControlButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updateControlButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updateControlButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // Every state change redraws the list so row markers follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = receivedIntent.getIntExtra(
                                "com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = receivedIntent.getStringExtra(
                            "com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the no_track placeholder; a new text arriving while
                    // stopped with a real title shown is blanked instead.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String errorMessage = receivedIntent.getStringExtra(
                            "com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist the manager finished loading or expanding, applies the stored modes,
     * passes it to the service and refreshes the list and icons. Errors only end the spinner when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if ("com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced: true when the service is bound and
                // holds either no playlist or the same playlist as before, so it should follow the
                // new one.
                boolean sameTrack = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio180353_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A freshly loaded playlist is saved straight back.
                    savePlaylist();
                    if (sameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();

                    // A service paused on this playlist gets the blinking time again after the
                    // list is rebuilt.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When nothing could be loaded, the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a loaded playlist, minus the save: the expansion request asked
                // the manager to save after expanding.
                boolean sameTrack = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio180353_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (sameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // This local shadows the statusText field; it holds a PlaylistStatus name, and
                // valueOf throws if it names none.
                String statusText = receivedIntent.getStringExtra(
                        "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    // Of the statuses, only ERROR_EXPANDING causes a change here: it stops the
                    // refresh spinner.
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
