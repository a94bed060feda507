/*
 * Shows a fixed audio playlist in a RecyclerView and drives its playback through a bound
 * AudioService, while a second bound AudioCacheService keeps per-track download and play records.
 * The playlist is built straight from string-array resources, or, when those resources are
 * expandable, obtained from the Audio180294_PlaylistManager service through intents whose results
 * come back as broadcasts to PlaylistManagerReceiver. onStart binds both services and registers
 * three receivers, and onStop saves, cancels, unbinds and unregisters, so the two must stay
 * paired. Shuffle and repeat modes are stored in shared preferences and pushed into both this
 * activity's playlist and the service's. Setting a track as a sound passes through a
 * write-settings check and a storage-permission check, with pendingPermissionType and
 * pendingTrackIndex carrying the request across dialogs and results.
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
import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar and as both the row-click and context-menu
 * listener of its PlaylistAdapter, which receives this activity three times in refreshList.
 * Playback state lives in AudioService; this class mirrors it into the seek bar, title, buttons
 * and rows, and sends user choices back to the service as intents.
 */
public class Audio180294 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Each M_ value serves as a context-menu group ID, and the M_SET_ values also serve as
     * permission request codes in ensureStoragePermissionThen and onRequestPermissionsResult, so
     * the values must stay distinct. M_NO_CONTEXT is passed as the menu order argument.
     */
    private static final int M_NO_CONTEXT = 0;
    private static final int M_SET_RINGTONE = 1;
    private static final int M_SET_NOTIFICATION_SOUND = 2;
    private static final int M_SET_ALARM_SOUND = 3;
    private static final int M_SHARE = 4;
    private static final int M_TRACK_INFO = 6;
    private static final int M_CACHE_ENQUEUE = 11;
    private static final int M_CACHE_DOWNLOAD = 12;
    private static final int M_CACHE_DOWNLOAD_STOP = 13;
    private static final int M_PLAY_TRACK = 14;
    private static final int M_CACHE_STREAM = 15;
    private static final int M_CACHE_PAUSE = 16;
    private static final int M_CACHE_STOP = 17;
    private static final int M_CACHE_REWIND = 18;
    private static final int M_CACHE_DELETE = 19;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it; shouldShowAds queries it with the key
     * "none".
     */
    private static MivorioActivity.AdHelper themeHelper = new MivorioActivity.AdHelper();
    /**
     * When true, the next service connection or list refresh starts playback at index 0;
     * onServiceConnected and refreshList each clear it when they act on it. onCreate resets it to
     * false.
     */
    private boolean    resumeOnConnect;
    /**
     * True while the track-info dialog (id 2) is meant to be open. It is saved across recreation,
     * gates the fill in onPrepareDialog, and makes onCreate load the playlist with a max age of 0.
     */
    boolean            showingTrackInfo;
    /**
     * URI of the last live stream whose info fetch reported an error; isNewHtml compares against
     * it so that stream is not queried again. It is written from the RemoteTrackInfoTask2 error
     * callback and saved under "LastBad7Html".
     */
    volatile String    lastBadHtml;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
     * whether the playlist is expandable and is saved across recreation.
     */
    private boolean    needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem has been found.
     */
    private boolean    startProgressWhenReady;
    /**
     * Whether the track resources need the playlist manager, set in onCreate through
     * Playlist.isExpandable; onRestart and onStop read it to decide whether to reload or save the
     * playlist.
     */
    private boolean    playlistExpandable;
    private boolean    retainingConfig;
    /**
     * Menu item whose action view becomes the spinner; null until onCreateOptionsMenu finds it,
     * and null again when the refresh item was removed.
     */
    private MenuItem   refreshItem;
    private TextView   currentTimeView;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance and PlaylistManagerReceiver with the manager's, and each replacement reaches the
     * adapter through setPlaylist or refreshList.
     */
    private Playlist   playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver    audioReceiver;
    private SetRingtoneReceiver     ringtoneReceiver;
    private AudioService     audioService;
    private AudioCacheService cacheService;
    /**
     * Set when the cache connection comes up and cleared on disconnect; the cacheService reference
     * itself is nulled in onStop.
     */
    private boolean cacheBound;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), cleared when the result
     * is shown or the fetch is cancelled, and saved as a parcelable so onCreate can tell that a
     * fetch was under way.
     */
    AudioItem       pendingTrack;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can stop
     * it.
     */
    Cancelable infoTask;
    private int bgColor;
    private TextView totalTimeView;
    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Started on each cache-service connection and cancelled in onStop; its loops check
     * isCancelled between rows.
     */
    private CacheStateTask cacheTask;
    private View trackInfoView;
    private String statusText;
    /**
     * Vertical offset of the track-info scroll view. onSaveInstanceState reads it from the view,
     * onPrepareDialog reapplies it, and it is reset to 0 each time a new info dialog is opened.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text of the track-info dialog. fillTrackInfo or the tag callback fills
     * them, onSaveInstanceState saves them, and onPrepareDialog shows them, hiding any section
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheListener pendingCacheOp;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Resource ID handed to StationNameResolver.resolve when no share text could be built; it
     * stays at -1 in this class.
     */
    int stringFallbackId = -1;
    /**
     * A sound-setting request carried across the write-settings screen and the permission dialog;
     * -1 in both means nothing is pending, and the dialog, activity-result and permission-result
     * paths reset them together.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused by showToastMessage, so a new mode message replaces the text of the toast
     * on screen instead of creating another.
     */
    private Toast toast = null;
    /**
     * Active and inactive tints for the controls. applyColors in onCreate always recomputes
     * altTintColor, but replaces tintColor only when a color is given or a toolbar theme resolves.
     */
    private int tintColor = -536870913;
    private int altTintColor = -536870913;

    /**
     * Mirrors the audio connection. serviceStarting marks a bind already requested, so onStart
     * does not bind again while the connection is pending; onStop clears both flags after
     * unbinding.
     */
    private boolean                 serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Connection for AudioService, bound in onStart, and in playTrackAt while not yet bound. On
     * connect it decides whose playlist wins: a service with no tracks takes this activity's list,
     * and a service already holding the same list lends its instance to the activity.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be this app's ServiceBinder; the service instance is read through
            // its serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound  = true;
            // The seek bar and buttons are synced first, so they reflect whatever the service was
            // already doing before this activity bound.
            updateSeekBar();
            if (audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it takes this list; playerType 0 and
                // setShouldResume(false) match the other playlist hand-offs in this class.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else {
                    // The service already holds the same playlist: its instance is adopted so
                    // position and state stay shared, and the adapter is pointed at it. A
                    // different playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                // A queued resume request starts the first track now that a service exists.
                if (resumeOnConnect) {
                    playTrackAt(0);
                    resumeOnConnect = false;
                }
            }
            // Indicators reread the stored modes, now that the service can supply a fallback.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound   = true;
            // The cache service is given this activity's cache file name before the rows are
            // reconciled.
            cacheService.queueSave("Audio180294_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheTask = new CacheStateTask();
            // The task reads the activity's fields directly, so activity has to be set before
            // execute.
            cacheTask.activity = Audio180294.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService itself is not cleared here; onStop nulls it.
            cacheBound = false;
            pendingCacheOp = null;
        }
    };
    @Override
    protected final void applyThemeColors(final int bg, int text) {
        if (bg != -1) {
            bgColor = bg;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(bgColor);
            }
        }
        applyColors(text);
    }

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final boolean shouldShowAds() {
        return themeHelper.isEnabled(this, "none");
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    /**
     * True when both exist and the service holds the same playlist by isSamePlaylist, whether or
     * not it is playing; most of the UI updates use this as their gate.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180294_activity_title);
    }

    /**
     * Background pass over the rows that corrects the cache service's records: downloaded flags
     * whose files have gone are cleared, and play states are aligned with the audio service. It
     * returns Boolean true when anything changed, and onPostExecute then redraws the list once.
     */
    final class CacheStateTask extends AsyncTask {
        Audio180294 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by each correction, so a change on any row leads to a single redraw at the end.
            boolean result = false;
            AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null && cacheService != null) {
                boolean downloadAllowed = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                // With the audio service bound, play states are reconciled as well; without it
                // only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item matches no row, so
                    // no row counts as playing.
                    AudioItem audioTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int pos;
                    int n = activity.playlist.size();
                    // Ends early once the task is cancelled, which onStop does.
                    for (pos = 0; pos < n && !isCancelled(); pos++) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null) {
                            String audioUri = audioItem.url;
                            boolean isPlaying = audioItem.isSameTrack(audioTrack);
                            if (cacheService.contains(audioUri)) {
                                CacheItem item = cacheService.getItem(audioUri);
                                // A file marked as downloaded must still exist on storage.
                                if (item.cached && !(downloadAllowed && activity.isCachedFileAvailable(cacheService, audioUri))) {
                                    cacheService.setCached(audioUri, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // With storage writable, queued items are started here.
                                // Live streams and items that can't be cached are left queued.
                                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.url, false, false);
                                    }
                                } else {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set STOPPED. Example: row 3
                                    // marked PLAYING after the service moved on to row 4 becomes
                                    // STOPPED, and row 4 is set just below.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingThisPlaylist || !isPlaying) {
                                            cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other service
                            // state the row is left as it is.
                            if (isPlayingThisPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only downloaded flags whose files have vanished are
                    // dropped.
                    int pos;
                    int n = activity.playlist.size();
                    for (pos = 0; pos < n && !isCancelled(); pos++) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null) {
                            String audioUri = audioItem.url;
                            if (cacheService.contains(audioUri)
                                    && cacheService.getItem(audioUri).cached
                                    && !(downloadAllowed && activity.isCachedFileAvailable(cacheService, audioUri))) {
                                cacheService.setCached(audioUri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(result);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // A cancelled task, or a pass with no changes, leaves the list alone; otherwise every
            // row is rebound.
            if (isCancelled()) {
                return;
            }
            if (!cacheChanged) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is null or the URI is null or empty.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String uri) {
        // A File is built from the path the cache service gives for the URI and checked for
        // existence at the moment of the call.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the max-age extra. onCreate and onRestart pass 24*60*60*1000 = 86,400,000 ms, and onCreate
     * passes 0 while track info is being restored. The outcome arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.action.LOAD", null, this, Audio180294_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180294_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds share text from a track. With a title, whichever of album, artist and year are
     * present follow in parentheses, comma-separated in that order, then the URI when
     * shouldShareUrl allows it. Example: title "Song", album "LP", no artist, year "1999" gives
     * "Song (LP, 1999)". The line is always passed through the listening_to format.
     */
    private String buildNowPlayingText(final AudioItem track) {
        String line = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                line = title;

                String album  = track.album;
                String artist = track.artist;
                String year   = track.year;
                boolean hasAlbum  = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear   = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    line += " (";
                    if (hasAlbum) {
                        line += album;
                        if (hasArtist) {
                            line += ", " + artist;
                        }
                        if (hasYear) {
                            line += ", " + year;
                        }
                    } else if (hasArtist) {
                        line += artist;
                        if (hasYear) {
                            line += ", " + year;
                        }
                    } else if (hasYear) {
                        line += year;
                    }
                    line += ")";
                }
                if (track.shouldShareUrl()) {
                    if (line.length() > 0) {
                        line += " ";
                    }
                    line += track.url;
                }
            } else if (track.url != null && track.url.length() > 0)  {
                line = track.url;
            }
        }
        return getString(R.string.listening_to, line);
    }

    /**
     * Fills the dialog fields for a live stream. Metadata that is null, or the same object as
     * TrackMetadata2.empty() since != compares references, yields just the track title and no
     * stream block. Otherwise the song title goes under the track title after a blank line, and
     * the stream block lists status, current and unique listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are blanked in both cases.
     */
    private void fillTrackInfo(final AudioItem track, final TrackMetadata2 trackInfo) {
        if (trackInfo != null && trackInfo != TrackMetadata2.empty()) {
            String lf = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + lf + lf + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            trackInfoShoutcast = "";
            if (trackInfo.online != 0) {
                trackInfoShoutcast += getString(R.string.metadata_status_online);
            } else {
                trackInfoShoutcast += getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast += lf;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            trackInfoShoutcast += lf;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            trackInfoShoutcast += lf;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            trackInfoShoutcast += lf;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Called from the fetch callbacks. infoTask and pendingTrack are cleared at once, so a state
     * save in between does not restart the fetch. The dialog work is posted to handler, created
     * with the activity on the main thread: the progress dialog is removed, the fields filled, the
     * scroll reset and dialog 2 shown.
     */
    private void startTrackInfo(final AudioItem track, final TrackMetadata2 trackInfo) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio180294.this.removeDialog(3);
                    fillTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether this URI is the one that last failed;
                    // after onError has stored it, the second label is sent.
                    if (isNewHtml(track.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }
    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * Stores the first fully visible row in the activity's own preferences, 0 when none is fully
     * visible and -1 is reported, plus the player state name and current index when a playlist
     * exists. commit writes synchronously, so the values are on disk before the caller continues.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    String state = playlist.playerState.name();
                    editor.putString("playerState", state);
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Requests a fresh expansion from the playlist manager. A template playlist with the key,
     * automatic expand mode, stored modes and this class name is published with
     * setCurrentPlaylist, and the resource array IDs and JSON file name travel as extras with
     * save-after-expanding set. The spinner stays until PLAYLIST_EXPANDED, or an ERROR carrying
     * ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180294_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio180294/playlist_555936_531164_180294";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        Class myClass = getClass();
        String myClassName = myClass.getName();
        builder.className = myClassName;
        Playlist newPlaylist = builder.build();

        Audio180294_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180294_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180294_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180294_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180294_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180294_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Binds playlist to the list: the adapter is built on first use and afterwards only given the
     * new playlist. The row saved by savePosition is scrolled to, and a pending resume starts
     * track 0 only when the service is stopped or paused on another playlist, so a service that is
     * playing, or paused on this list, keeps its track.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,this, this, playlist, R.layout.audio_list_row_audio180294);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (resumeOnConnect && playlist != null && audioService != null) {
                boolean isPlayingCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCorrectPlaylist)) {
                    playTrackAt(0);
                }
                resumeOnConnect = false;
            }
        }
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Mode preferences live in a named file, separate from the activity-private preferences that
     * savePosition and refreshList use for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
        return prefs;
    }
    /**
     * Reads the stored repeat mode, OFF when nothing is stored. RepeatMode.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
     * OFF fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same pattern under PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * SHUFFLE keeps the current icon and takes the active tint; SEQUENTIAL and any other mode
     * reset the icon and take the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(altTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(altTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list. For SHUFFLE both are
     * reshuffled, except that the service's list is skipped when hasSameOrder reports it already
     * has our order. The mode is then shown, stored under PLAYLIST_MODE and announced when a
     * message is given; menu calls pass null and show no toast.
     */
    private void setShuffleMode(final ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // With no activity playlist to compare against, the service's list is shuffled.
                boolean shouldShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToastMessage(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon with
     * the active and inactive tint respectively.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(altTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(altTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service through its setter and on this playlist directly, then updates
     * the icon, stores REPEAT_MODE, and shows the message when one is given.
     */
    private void setRepeatMode(final RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToastMessage(toastMessage);
        }
    }

    /**
     * The icons follow the stored modes, not the playlist fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Until onCreateOptionsMenu has run, refreshItem is null, so the request is kept in
     * startProgressWhenReady and replayed there.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Wires the controls and list, restores saved state, then obtains the playlist: directly from
     * resources when not expandable, through the manager otherwise. Services and receivers are set
     * up later, in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180294_activity_title);
        boolean getTrackInfo = false;

        // The controls come from a ViewStub; with NO_ID the inflated view keeps the id from its
        // own layout instead of one given by the stub.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updateControls toggles them; all these
        // clicks go to onClick, which dispatches by view id.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain the recycler; it is used without a null check here and in
        // several handlers below.
        recyclerView  = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restores dialog and title state. A saved pendingTrack means a track-info fetch was
        // running, which sets getTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                getTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        resumeOnConnect = false;
        // With the manager idle, expandable resources are loaded from the saved JSON with a
        // one-day limit, 24*60*60*1000 = 86,400,000 ms, lowered to 0 while track info is shown or
        // being fetched. Other resources are turned straight into a playlist and shown at once.
        if (!Audio180294_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180294_track_types, R.array.Audio180294_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeTime = (long)(24 * 60 * 60 * 1000);
                if (showingTrackInfo || getTrackInfo) {
                    maxAgeTime = 0;
                }
                loadPlaylist(maxAgeTime);
            } else {
                String playlistId = "Audio180294/playlist_555936_531164_180294";
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = playlistId;
                int filesId         = R.array.Audio180294_track_files;
                int titlesId        = R.array.Audio180294_track_titles;
                int descriptionsId  = R.array.Audio180294_track_descriptions;
                int typesId         = R.array.Audio180294_track_types;
                Playlist.PlaylistExpander loadedBuilder = builder.withTracks(this, filesId, titlesId, descriptionsId, typesId);
                Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.expandMode = expandMode;
                ShuffleMode shuffleMode = getShuffleMode();
                loadedBuilder.shuffleMode = shuffleMode;
                RepeatMode repeatMode = getRepeatMode();
                loadedBuilder.repeatMode = repeatMode;
                Class myClass = getClass();
                String myClassName = myClass.getName();
                loadedBuilder.className = myClassName;
                playlist = loadedBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180294_track_types, R.array.Audio180294_track_files);
            }
            if (Audio180294_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 derives the tint from the toolbar theme.
        applyColors(-1);
    }
    private int displayRotation = -1;
    /**
     * These switches are read both when the context menu is built and when an item is handled, so
     * turning one off hides and disables its action together.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    private boolean alarmEnabled = false;
    /**
     * Returns "audio_event", the activity type lowercased with a suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    /**
     * Makes index current in this playlist, then, if the adapter has an item there and the service
     * reference exists, hands the playlist to the service and sends its play action with
     * TRACK_INDEX. Without an adapter from refreshList only the index changes. trackTitleView is
     * nulled so the next updateSeekBar reloads the now-playing title; without a bound connection
     * it binds with the same intent, otherwise it refreshes the seek bar now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The row index becomes each entry's item ID and the action its group ID, which is how
     * onContextItemSelected recovers both. An invalid index yields an empty menu. Track info is
     * offered only for a non-null track, and the ringtone entry also needs isCellularOnly.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                String title = track.title;
                menu.setHeaderTitle(title);
                menu.add(M_TRACK_INFO, index, M_NO_CONTEXT, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                boolean ringtoneCellularOnly = isCellularOnly();
                if (ringtoneCellularOnly) {
                    menu.add(M_SET_RINGTONE, index, M_NO_CONTEXT, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(M_SET_NOTIFICATION_SOUND, index, M_NO_CONTEXT, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(M_SET_ALARM_SOUND, index, M_NO_CONTEXT, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(M_SHARE, index, M_NO_CONTEXT, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Negative indexes are ignored; otherwise the row plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            eventName();
            getString(R.string.Audio180294_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180294");
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause while this activity's playlist is
     * playing, play otherwise. The buttons are looked up again if their fields are null.
     */
    private void updateControls(boolean isPlaying) {
        final boolean isCurrentTrack = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(final String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions no such check is made,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Records the pending action, then asks the user to open the system write-settings screen. OK
     * starts it with request code 50, which onActivityResult matches to continue with the storage
     * step; Cancel or dismissal clears the pending values.
     */
    private void ensureWriteSettingsThen(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex     = trackIndex;

        final String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects this app's page in the write-settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        Audio180294.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex     = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex     = -1;
            }
        };
        showConfirmDialog(title, listener, cancelListener);
    }

    /**
     * Second step before writing a sound. Without WRITE_EXTERNAL_STORAGE it either shows a
     * rationale dialog whose OK requests it, or requests it directly, using the M_SET_ value as
     * request code so onRequestPermissionsResult can perform the action. When the permission is
     * already granted, the action runs at once and the pending values are cleared.
     */
    private void ensureStoragePermissionThen(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex     = trackIndex;
        int hasStoragePermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                final String storagePermissionRationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio180294.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex     = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex     = -1;
                    }
                };
                showConfirmDialog(storagePermissionRationale, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            }
        } else {
            switch (permissionType) {
                case M_SET_RINGTONE: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case M_SET_NOTIFICATION_SOUND: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case M_SET_ALARM_SOUND: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex     = -1;
        }
    }

    /**
     * False only for a device that reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * true. It gates the ringtone menu entry and ringtone setting.
     */
    private boolean isCellularOnly() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Label for the toast texts; any type other than the three RingtoneManager constants throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names a track
     * and that track is not a live stream, each failure ending in a long toast. Notification and
     * alarm sounds then go to SetRingtoneService with the track, playlist folder and type; a
     * ringtone additionally needs isCellularOnly, otherwise a toast says it can't be set.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if (!mounted) {
            String label = ringtoneTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, label);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String label = ringtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
            return;
        }
        boolean cellularOnly = isCellularOnly();
        if (cellularOnly || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item ID is the row index set in onCreateItemContextMenu and the group picks the action;
     * -1 or an unknown group falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index     = item.getItemId();

        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Each sound setter needs write-settings access first, then storage permission,
                // and each branch rechecks its feature switch.
                case M_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThen(M_SET_RINGTONE, index);
                        } else {
                            ensureWriteSettingsThen(M_SET_RINGTONE, index);
                        }
                    }
                    break;

                case M_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThen(M_SET_NOTIFICATION_SOUND, index);
                        } else {
                            ensureWriteSettingsThen(M_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case M_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThen(M_SET_ALARM_SOUND, index);
                        } else {
                            ensureWriteSettingsThen(M_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                // Shares the row's text from buildNowPlayingText through a plain-text send intent,
                // with the resolver fallback when that text is empty.
                case M_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            String stationName = "";
                            if (track != null) {
                                stationName = buildNowPlayingText(track);
                                if (stationName.length() == 0 ) {
                                    stationName = getString(R.string.listening_to, StationNameResolver.resolve(this, stringFallbackId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, stationName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the track and opens the progress dialog; onPrepareDialog case 3
                // starts the actual fetch.
                case M_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.getItem(index);
                        if (audioTrack != null) {
                            audioTrack.type.isLiveStream();
                            pendingTrack = audioTrack;
                            showDialog(3);
                        }
                    }
                    break;

                // Queues a download of a downloadable, non-live track: directly with a true third
                // argument when the cache service is bound, or by a DOWNLOAD intent with AUTOPLAY
                // true otherwise. M_CACHE_DOWNLOAD below passes false in both places and logs no
                // event.
                case M_CACHE_ENQUEUE:
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.getItem(index);
                        if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioTrack.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioTrack.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio180294_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180294");
                        }
                    }
                    break;

                case M_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.getItem(index);
                        if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioTrack.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioTrack.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Needs a bound cache service; without one nothing is cancelled.
                case M_CACHE_DOWNLOAD_STOP:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioTrack = playlist.getItem(index);
                        if (audioTrack != null) {
                            cacheService.cancelDownload(audioTrack.url);
                        }
                    }
                    break;

                // Both actions play the row through the audio service.
                case M_PLAY_TRACK:
                case M_CACHE_STREAM: {
                    playTrackAt(index);
                    eventName();
                    getString(R.string.Audio180294_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180294");
                    break;
                }

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; other rows are ignored.
                case M_CACHE_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case M_CACHE_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // On the current track of the service's playlist, playback seeks to 0 and the
                // cached progress is reset; on any other row only the cached progress is reset,
                // which needs the cache service. The list is redrawn only when one of these
                // happened.
                case M_CACHE_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case M_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.getItem(index);
                        if (audioTrack != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioTrack.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioTrack.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Dialog 2 keeps its view in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its children, and closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops infoTask and removes the dialog, so the
     * next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            Audio180294.this.removeDialog(3);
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
     * Stops any info fetch and drops the service reference. When the activity is being recreated,
     * onSaveInstanceState has already written pendingTrack, which is what tells onCreate that a
     * fetch was under way.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState can restore the
     * title.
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
     * Views are looked up on first use; onStop clears trackTitleView and seekBar but not the time
     * views.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Blinks the elapsed time while playback is paused.
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the elapsed-time view, with blinkVisible holding the state for the
            // next tick.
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

    /**
     * Started when the service is paused on connect, on a Paused broadcast, or after a playlist
     * load while paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the time visible, so stopping mid-cycle does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00", as after a stop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and its text
     * replaced on each call.
     */
    private void showToastMessage(String message) {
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
     * Gives newPlaylist to the service while keeping the service's track current. A service
     * holding a different playlist by isSamePlaylist is left alone. Otherwise, when its list is
     * not equal to ours, the index is recomputed: the old index stays if it still names the
     * service's track, else the track is searched in newPlaylist by item, then by URI. Example:
     * old index 2 names track A but the service plays B, found at 5, so newPlaylist becomes
     * current at 5.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.beginComparison();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = oldPlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            playlistIndex = newPlaylist.indexOf(serviceTrack);
                            // Falls back to a URI search when the item itself is not found.
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(serviceTrack.url);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist gets newPlaylist without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Per-second progress loop: each run shows the service position, with -1 shown as "0:00", and
     * reposts itself after 1000 ms while the service is playing, so it ends once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        int phase = 1000;
                        seekBar.postDelayed(progressUpdater, (long)phase);
                    }
                }
            }
        }
    };
    /**
     * Resyncs the seek bar with the service. It is enabled only when the service holds this
     * playlist; once prepared, max and total time come from the duration and current time from the
     * position, -1 showing as "0:00", and the loop starts if playing. The title is filled here
     * only when trackTitleView is null, as after playTrackAt or onStop; the view is looked up each
     * call because onStop clears the field.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int totalSeconds = audioService.getDuration();
                    seekBar.setMax(totalSeconds);
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(0);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    totalSeconds = audioService.getDuration();
                    if (totalSeconds != -1) {
                        String timeText = TimeFormatter.format(totalSeconds);
                        setTotalTimeText(timeText);
                    } else {
                        String timeText = "0:00";
                        setTotalTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        int phase = 1000;
                        seekBar.postDelayed(progressUpdater, (long)phase);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener (listener);
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Only user drags count: the service seeks only if it holds this playlist, while the time
     * label follows the thumb either way.
     */
    private SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                String timeText = TimeFormatter.format(progress);
                setCurrentTimeText(timeText);
            }
        }
    };
    /**
     * Sets and applies tintColor and altTintColor. A color of -1 means the text color of the
     * toolbar theme when that attribute resolves; otherwise the previous tint stays. altTintColor
     * is the theme's inactive variant of the tint, or the tint itself without a toolbar theme.
     * Shuffle and repeat start inactive here, and updateIndicators later tints whichever is
     * active.
     */
    private void applyColors(final int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = color;
        }
        altTintColor = tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            altTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(tintColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(altTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(altTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(tintColor);
        }
    }

    /**
     * Dispatches the control bar by view id. Transport actions reach AudioService as intents; prev
     * and next only move this playlist's cursor when the service holds another list. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            String intentAction;
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    intentAction = audioService.getPlayAction();
                    Intent intent = new Intent(intentAction, null, this, audioService.getClass());
                    int playTrackIndex = 0;
                    if (playlist != null) {
                        playTrackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playTrackIndex);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getString(R.string.Audio180294_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180294");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intentAction = audioService.getPauseAction();
                    Intent intent = new Intent(intentAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intentAction = audioService.getStopAction();
                    Intent intent = new Intent(intentAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    intentAction = audioService.getPreviousAction();
                    Intent intent = new Intent(intentAction, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this list: the cursor moves locally and the rows redraw to show
                    // the new current row, but nothing plays.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    intentAction = audioService.getNextAction();
                    Intent intent = new Intent(intentAction, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                        playlist.advance(reason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    /**
     * The share item is forced into the action bar with its icon, or removed when sharing is off.
     * The refresh item is kept only when needRefreshAction is set, and a deferred spinner request
     * is applied now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }
    /**
     * Each time the menu opens, the shuffle and repeat radio items are checked from the stored
     * modes; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemId = 0;
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = shuffleMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int menuItemId = 0;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    default:
                    case OFF: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                }
                MenuItem subItem = repeatMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and current track stored whenever the activity
        // leaves the foreground.
        savePosition();
        retainingConfig = false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If writing is now allowed
        // and a request is pending, the storage step follows; otherwise the pending values are
        // cleared.
        if (requestCode == 50) {
            boolean okay = canWriteSettings();
            if (okay) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermissionThen(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the M_SET_ value passed by ensureStoragePermissionThen. A grant runs
        // the matching setter for pendingTrackIndex; an empty result array, as from an interrupted
        // request, counts as denied. The pending values are cleared afterwards for every code,
        // including those handed to the superclass.
        switch (requestCode) {
            case M_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case M_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case M_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex     = -1;
    }

    /**
     * Dialog 2 is filled from the saved track-info strings, and a section is hidden whenever its
     * text is empty. Dialog 3 starts the fetch for pendingTrack. Live streams use RemoteTrackInfoTask2,
     * unless the URI equals lastBadHtml, in which case empty metadata is shown at once. Assets use
     * AssetInfoTask, and everything else uses RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The dialog is filled only while it is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitleTextView.setText(trackInfoTitle);
                        } else {
                            trackTitleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section's heading, divider and text are shown or hidden together, by
                    // whether its string is non-empty.
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTopLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistTopLine != null) {
                            artistTopLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistTopLine != null) {
                            artistTopLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumTopLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumTopLine != null) {
                            albumTopLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumTopLine != null) {
                            albumTopLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearTopLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearTopLine != null) {
                            yearTopLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearTopLine != null) {
                            yearTopLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTopLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTopLine != null) {
                            shoutcastTopLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastTopLine != null) {
                            shoutcastTopLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTopLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTopLine != null) {
                            descriptionTopLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved offset is reapplied in a posted runnable so it runs after
                            // the dialog lays out; this happens only when there is a description.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionTopLine != null) {
                            descriptionTopLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Final local copy, captured by the callbacks below.
                final AudioItem pendingTrack = this.pendingTrack;
                if (pendingTrack != null) {
                    boolean isLive = pendingTrack.type.isLiveStream();
                    if (isLive) {
                        if (isNewHtml(pendingTrack.url)) {
                            this.pendingTrack = pendingTrack;
                            RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
                                @Override
                                public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                    startTrackInfo(pendingTrack, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // This stream is not asked again; the info opens with empty
                                    // metadata.
                                    lastBadHtml = url;
                                    startTrackInfo(pendingTrack, TrackMetadata2.empty());
                                }
                            };
                            RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
                            infoTask = task;
                            task.execute(new String[] { pendingTrack.url });
                        } else {
                            startTrackInfo(pendingTrack, TrackMetadata2.empty());
                        }
                    } else {
                        this.pendingTrack = pendingTrack;
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // The fetch state and progress dialog are cleared before the
                                // fields are filled.
                                infoTask = null;
                                Audio180294.this.pendingTrack = null;
                                removeDialog(3);
                                // Without tags the artist, album and year are blanked, so an
                                // earlier track's details never show.
                                trackInfoTitle = pendingTrack.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingTrack.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        // Non-live tracks read embedded tags: assets through a file descriptor,
                        // other URIs through RemoteTrackInfoTask, both reporting to the same
                        // callback.
                        boolean isAsset = pendingTrack.isAsset();
                        if (isAsset) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String path = pendingTrack.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path is prefixed with the playlist folder, e.g. folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // When the asset can't be opened, the fetch state is cleared and
                                // the progress dialog removed in a posted runnable, which runs
                                // after this method returns.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                this.pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio180294.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[] { pendingTrack.url });
                        }
                    }
                } else {
                    // Without a pending track there is nothing to fetch, so the progress dialog is
                    // removed after this call and the error is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio180294.this.removeDialog(3);
                            }
                        });
                    }
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Share text comes from the service when it is prepared: its now-playing text unless
            // that is the no-track string, plus the URI if shouldShareUrl. Example: "Song" with a
            // shared URI gives the listening_to text for "Song", a space, then the URI. Otherwise
            // the playlist's current track is used, and empty text falls back to the resolver.
            case R.id.share: {
                String stationName = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        stationName = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.shouldShareUrl()) {
                        if (stationName.length() > 0) {
                            stationName += " ";
                        }
                        stationName += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    stationName = buildNowPlayingText(track);
                }
                if (stationName.length() == 0 ) {
                    stationName = getString(R.string.listening_to, StationNameResolver.resolve(this, stringFallbackId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, stationName);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    String intentAction = audioService.getStopAction();
                    Intent intent = new Intent(intentAction, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The shuffle items return false after applying the mode, so the superclass also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items act only with a playlist; without one they pass to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track: {
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                break;
            }

            case R.id.refresh: {
                // The position is saved first so refreshList scrolls back to it when the expanded
                // list arrives.
                savePosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio180294_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180294");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it to the service and redraw; LOADED also saves it and
     * resyncs the seek bar, while EXPANDED ends the spinner. NOT_LOADED starts an expansion, and
     * an ERROR carrying ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the list
                // shown until now: the service is updated if it held no playlist or held that one.
                boolean shouldUpdateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio180294_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // A load while the service is paused on this list resumes the blinking time.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldUpdateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio180294_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateIndicators();
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status does nothing, and an unknown status name ends handling quietly.
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playlistStatus) {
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

    private void savePlaylist() {
        // The playlist is published to the manager before the SAVE intent is sent.
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.action.SAVE", null, this, Audio180294_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180294_playlist.json");
        Audio180294_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
     * Reacts to AudioService broadcasts only while the service holds this playlist; all others are
     * dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                // A state name that is missing or not a PlaybackState constant is ignored.
                String stateName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                if (stateName == null) {
                    return;
                }
                PlaybackState state;
                try {
                    state = PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position, and
                    // stops any blinking.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and shows play; the title is cleared unless it
                    // already reads the no-track text.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing resyncs the seek bar, which restarts the per-second loop.
                    case Playing: {
                        updateSeekBar();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Any recognised state change redraws the rows so their play-state marks update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track string. Non-empty text arriving while the service
                // is stopped blanks the title unless the title already reads the no-track string.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with their message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list: ads are refreshed, and the playlist is expanded again
        // if the manager's status is EXPANDED, or reloaded with a one-day limit if it is SAVED;
        // other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180294_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeTime = (long)(24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeTime);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back under the same keys. The scroll offset is read from the
        // live view only while the info dialog is showing; otherwise no offset is saved and
        // onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds AudioService once per start, guarded by serviceStarting, and the cache service on
     * every start, matched by the unconditional unbind in onStop. Each receiver is registered
     * once, until onStop drops it. updateSeekBar may run before the connection exists, leaving the
     * bar disabled until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * From API 33 (TIRAMISU) these runtime receivers are registered as not exported, so broadcasts
     * from other apps are not delivered to them.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers, forgets
     * the title and seek bar views, hides the spinner, and stops the blinking with the time left
     * visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio180294_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheService = null;
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
