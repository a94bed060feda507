/*
 * Runs a track-list screen: a RecyclerView of playlist rows plus transport controls that drive a
 * bound AudioService, with a bound AudioCacheService keeping downloaded copies and row states. The
 * playlist is either built straight from resource arrays in onCreate, or requested from the
 * playlist manager service, which answers by broadcast; PlaylistManagerReceiver then installs it,
 * hands it to the player and redraws the list. The player's state, position and now-playing text
 * arrive as broadcasts that AudioServiceReceiver turns into seek bar, time labels, play/pause
 * buttons and a blinking time label while paused. Shuffle and repeat choices are stored in shared
 * preferences and copied into both this screen's playlist and the player's. Bindings and receivers
 * are set up in onStart and released in onStop, so every service reference may be null outside
 * that window and is checked before use.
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

import java.io.File;
import java.io.IOException;

public class Audio180290 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // Preferences keys
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Shuffle and repeat keys are read and written through getPrefs, a named preferences file.
     * List index, player state and current track go to the activity's own getPreferences file
     * instead. Reading a key from the other file would miss the stored value.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Each of these three values is used three ways: as a context-menu group id, as the type
     * handed through requestRingtonePermission and requestWriteSettingsPermission, and as the
     * runtime-permission request code that onRequestPermissionsResult switches on. They must stay
     * apart from the other group ids (4, 6, 11 to 19) that onContextItemSelected handles.
     */
    private static final int REQ_CMENU_RINGTONE = 1;
    private static final int REQ_CMENU_NOTIFICATION_SOUND = 2;
    private static final int REQ_CMENU_ALARM_SOUND = 3;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They share numbers with the
     * menu codes above, but dialog ids form their own space, so they only need to differ from each
     * other.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission
     * and matched in onActivityResult.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;
    private static boolean sDefaultFlag = true;

    /**
     * Background of the music-controls bar, set only when applyThemeColors receives a colour other
     * than the -1 "keep" value.
     */
    private int backgroundColor;

    /**
     * Name handed to the cache service's queueSave each time the cache binding connects.
     */
    private static final String FILENAME = "Audio180290_cache.dat";
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and it is kept across
     * recreation through the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded from the resource arrays.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist the manager service can expand. It
     * gates the load and save round trips in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set once in onCreate and used without a null check in several handlers, so those handlers
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It may be replaced by the manager's broadcast result or by
     * the player's own instance in onServiceConnected, so code that holds it across a callback can
     * end up with a stale object.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshPlaylistView or player connection starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingScrollToCurrent;

    private MenuItem refreshMenuItem;
    /**
     * Set when a configuration change retains a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    private AudioService audioService;
    /**
     * serviceBound means the player connection is live. serviceBinding marks a bind that is still
     * pending, so onStart does not bind a second time before onServiceConnected. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Bound in onStart and set in cacheConnection. onStop nulls it, so the actions that use it
     * must fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each flag gates both adding its context-menu entry and acting on that entry in
     * onContextItemSelected. While a flag is false, the entry is not offered and a selection with
     * that group id does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the per-row share entry. showShareAction decides whether the toolbar
     * share item is shown as an action or removed.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Passed to StationNameResolver.resolve to build fallback share text when the track label
     * comes out empty.
     */
    int stationIndex = -1;
    /**
     * Ringtone request held across the permission and settings round trips; -1 in either field
     * means no request is pending. Every ending path resets both to -1, so a stale index is not
     * applied later.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingLoader;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Phase of the paused-state blink: the blink runnable shows the label when this is true and
     * hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    private RepeatingTask blinkTimer;
    /**
     * One Toast kept for showToast, so a new message replaces the text of the same toast rather
     * than stacking more.
     */
    private Toast toast = null;

    /**
     * Static, so every instance of this screen shares one helper for shouldShowAds.
     */
    private static MivorioActivity.AdHelper sAppHelper = new MivorioActivity.AdHelper();
    /**
     * Both start at the same colour. applyThemeColors recomputes them, and the shuffle and repeat
     * indicators switch between them to show on and off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Handle for the reconcile task started on each cache connection, kept so onStop can cancel
     * it.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The blink timer is built in the constructor so it exists before any lifecycle callback can
     * start it. Each tick flips currentTimeView: starting from blinkVisible false, the ticks go
     * hide, show, hide, and so on. stopBlinking and onStop force the label visible again, so a
     * stop never leaves it hidden.
     */
    public Audio180290() {
        blinkTimer = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                // The label is found lazily, so ticks that come before it is looked up do nothing.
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
    }

    /**
     * Background job that brings cache entries in line with the files on storage and with the
     * player's live state. It reads the activity's playlist, cacheService and audioService when it
     * runs. Its result says whether any entry changed, and onPostExecute then redraws the rows on
     * the main thread.
     */
    final class CacheCheckTask extends AsyncTask {
        /**
         * Must be assigned before execute(), because doInBackground dereferences it straight away.
         */
        Audio180290 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            // A local copy, so onStop setting the activity's field to null mid-run does not change
            // the reference this run uses.
            final AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null && cacheService != null) {
                // Storage readability and writability are sampled once per run and used for every
                // row.
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean downloadsAllowed = NetworkUtils.isStorageWritable();
                // With a player bound, the loop also corrects play, stream and pause states for
                // the player's current track. Without one, it only drops cached flags whose files
                // are gone.
                if (activity.audioService != null) {
                    // Rows are compared against the player's current item only when the player
                    // holds this same playlist. Otherwise they are compared against
                    // AudioItem.empty(), a placeholder.
                    boolean isPlayable = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayable ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before every row, so the cancel(true) in onStop ends
                    // the loop between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        // Null rows are skipped rather than failing the whole pass.
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        // Only URLs the cache already tracks are examined. Rows the cache has
                        // never seen are left unchanged.
                        if (cacheService.contains(url)) {
                            CacheItem ci = cacheService.getItem(url);
                            if (ci.cached) {
                                // A cached entry keeps its flag only while storage is readable, its
                                // URL is non-empty and its file exists. With storage unreadable, even a file
                                // that is present is marked not cached.
                                boolean keepFile = storageReadable
                                    && cacheService != null
                                    && url != null
                                    && url.length() > 0
                                    && new File(cacheService.getPath(url)).exists();
                                if (!keepFile) {
                                    cacheService.setCached(url, false);
                                    changed = true;
                                }
                            }

                            // The state is read from the entry fetched before setCached ran.
                            CacheItem.CacheState state = ci.state;
                            // A queued entry is restarted only when storage is writable and the
                            // item is a downloadable non-live track. Live streams stay queued.
                            if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.url, false, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming is set to STOPPED when
                                // the player has moved to another track or another list, so at
                                // most the current row keeps an active state.
                                if (!isPlayable || !isCurrent) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row's state is then rewritten from the live player. Example:
                        // the player is streaming row 3 of this list, so row 3 becomes STREAMING.
                        // If the player is paused, it becomes PAUSED. If it is neither playing nor
                        // paused, the row is left unchanged.
                        if (isPlayable && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No player bound: only the file-existence check runs, and play states are
                    // left alone.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        if (cacheService.contains(url)) {
                            CacheItem ci = cacheService.getItem(url);
                            if (ci.cached) {
                                boolean keepFile = storageReadable
                                    && cacheService != null
                                    && url != null
                                    && url.length() > 0
                                    && new File(cacheService.getPath(url)).exists();
                                if (!keepFile) {
                                    cacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed as the AsyncTask's Object result and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // result is never null because doInBackground always returns a Boolean.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text "title (artist, album, year)" and wraps it in the listening_to string.
     * Empty parts are left out along with their commas. Example: title "Intro", no artist, album
     * "Live", year "1999" gives "Intro (Live, 1999)". With no parts at all, only the title
     * remains. A null item wraps an empty string.
     */
    private String formatTrackLabel(AudioItem ai) {
        String trackInfo = "";
        if (ai != null) {
            trackInfo = ai.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // The URL is appended after a space only on the titled path, and only when the
                // item allows it.
                if (ai.shouldShareUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += ai.url;
                }
            }
            else {
                // An untitled item falls back to its URL alone, whatever shouldShareUrl returns,
                // or to an empty string when there is no URL either.
                String url = ai.url;
                if (url != null && url.length() > 0) {
                    trackInfo = ai.url;
                }
                else {
                    trackInfo = "";
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than maxAge milliseconds.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * one leads on to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent it = new Intent("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.action.LOAD", null, this, Audio180290_PlaylistManager.class);
        it.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180290_playlist.json");
        it.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(it);
    }

    /**
     * The fetch in progress for the track-info dialog. Cancelling the progress dialog or
     * destroying the activity cancels it, and loadTrackInfo clears it on completion.
     */
    Cancelable trackInfoTask;
    /**
     * Compared against a URL by isNewBadHtml, and saved and restored with the instance state.
     */
    volatile String lastBadInfoHtml;
    /**
     * The row whose metadata the progress dialog is waiting for. It is saved as a Parcelable, so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    private View trackInfoView;
    /**
     * True while the track-info dialog is open. Both dismiss paths clear it, and
     * onSaveInstanceState reads it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description, restored by a posted scrollTo in onPrepareDialog. It is
     * reset to 0 whenever new content is loaded.
     */
    int trackInfoScrollY;

    /**
     * Content that onPrepareDialog shows in the info dialog. A section is hidden when its string
     * is null or empty. Kept in the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Receives fetched metadata for an item, clears the in-flight markers, and posts the dialog
     * work to handler. That work closes the progress dialog, fills the trackInfo fields and opens
     * DIALOG_TRACK_INFO. handler is created with the activity, so the posted code runs on that
     * thread whatever thread calls this.
     */
    void loadTrackInfo(AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null or the empty() metadata leaves only the row title and a blank status
                    // block, and onPrepareDialog hides a blank block.
                    if (info == null || info == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With a song title, the dialog title becomes the row title, a blank line,
                        // then the song title. Example: "Station", newline, newline, "Song".
                        String nl = System.getProperty("line.separator");
                        String trackTitle = info.getSongTitle();
                        if (trackTitle.length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Status block of five lines: online or offline, current and unique
                        // listeners, peak, maximum, and bitrate, each from a formatted string
                        // resource.
                        trackInfoShoutcast = (info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared, so stale values from an earlier dialog
                    // are not shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog makes the platform call onPrepareDialog, which copies these
                    // fields into the views. The fields must therefore be set before this call.
                    showDialog(DIALOG_TRACK_INFO);

                    // The event label is chosen by isNewBadHtml on the item's URL.
                    if (isNewBadHtml(item.url)) {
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
     * Hands the manager a playlist shell (key, modes and class name) through the static
     * setPlaylist, then sends EXPAND with the resource array ids. setPlaylist must come before
     * startService so the service finds the shell. The reply is PLAYLIST_EXPANDED or an ERROR
     * broadcast, and both can stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180290_PlaylistManager.class);

        // The shell takes the stored shuffle and repeat modes, so the expanded list keeps the
        // user's choices.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio180290/playlist_555936_531164_180290";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio180290_PlaylistManager.setPlaylist(playlistExpander.build());

        // Files, titles, descriptions and types are passed as resource ids, and the manager reads
        // the arrays itself. SAVE_AFTER_EXPANDING makes the manager write the result, which is why
        // the EXPANDED handler does not call savePlaylistFile.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180290_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180290_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180290_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180290_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180290_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the spinner now, or defers it through startProgressWhenReady if the menu is not
        // built yet.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, so the adapter keeps
     * its listeners. It then restores the saved scroll row, and when pendingScrollToCurrent is set
     * it may start the first track.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The same activity is passed as context, context-menu listener and click listener.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180290);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Row index written by savePlaylistPosition, default 0, so a fresh install starts at
            // the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // With a pending request, playback of track 0 starts only when the player is stopped,
            // or paused on another list. A list paused here is left paused. The flag is cleared
            // either way.
            if (pendingScrollToCurrent && playlist != null && audioService != null) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrackAt(0);
                }

                pendingScrollToCurrent = false;
            }
        }
    }

    /**
     * A named preferences file, unlike the activity-scoped file that getPreferences uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. valueOf throws IllegalArgumentException for a stored name
     * that is not a RepeatMode. Because the lookup yields a value whenever prefs is non-null, the
     * fallback chain below (playlist, then player, then OFF) runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL, and playlist, player
     * and SEQUENTIAL are used in turn only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL and other modes reset the drawable and tint it inactive. SHUFFLE only retints to
     * the active colour, keeping whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the player's list, updates the indicator and
     * stores the choice. The message becomes a toast only when non-empty, so menu calls that pass
     * null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The player's list is handled separately because it may be a different object from
        // playlist, or the same one after onServiceConnected adopts it.
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }

        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's list is reshuffled only if its order differs from the one just
                // shuffled. When both fields point at one object, hasSameOrder matches and the
                // list is not shuffled twice.
                if (playlist == null || !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }

        // The indicator is redrawn before the preference write, so the tap shows right away.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after reads the
                // new value.
                editor.commit();
            }
        }

        // Callers from the indicator tap pass a message. Menu callers pass null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only by tint. ONE_TRACK switches
     * to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The player is updated first, so the mode applies to playback even when this screen's list
     * differs from the player's. Then the local list, indicator and stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel go to the same listener, which tells them apart by the which argument. Back or
     * tapping outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when playback is on and the player holds this screen's list.
     * Example: the player is playing another screen's list, so this screen still shows play. The
     * buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION). It
     * also stores the list's player state and current index, which refreshPlaylistView and later
     * loads can read.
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
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        // Written only when a list exists. The scroll index is stored either way.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the player holds this same playlist, whether it is playing, paused or stopped. It
     * does not mean audio is sounding.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Every broadcast is ignored unless the player holds this screen's list, so playback started
     * from another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String strState = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // The state name comes from the extra. A missing or unknown name makes valueOf
                    // throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                    switch (state) {
                        // A new track is loading: show its text, switch to the pause button, stop
                        // blinking and reset progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused switches back to the play button and starts the blink. The next
                        // Playing, Preparing or Stopped broadcast stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Stopped resets the seek bar and time and clears the title, except that
                        // the no_track message is kept on screen.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so their state indicators match.
                    // recyclerView is set in onCreate, before receivers are registered in onStart.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only once updatePlayerControls has found the seek
                    // bar. A missing extra reads as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. When the player is stopped and the title
                    // shows anything other than no_track, the new text is replaced by a blank.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setStatusText(text);
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // Errors reuse the title line and replace the track text until the next
                    // update.
                    String error = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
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

    /**
     * Handles the manager's replies. Loaded and expanded lists are installed the same way, and
     * not-loaded falls through to an expansion. Only the loaded path saves the list, since
     * expansion was requested with save-after-expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the player held the old
                // list. A player with no list counts as holding ours.
                boolean isServicePlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the swap, so the new list keeps the
                // user's choices rather than whatever the manager stored.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist p = Audio180290_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // Carries the player's current track over to the new list before the view is
                    // rebuilt from it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager, together with the modes
                    // just applied.
                    savePlaylistFile();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerControls();
                    // A player paused on this list resumes blinking, since the list swap may
                    // follow a recreation.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays, which
                // ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case, minus the save, which the manager already
                // did after expanding.
                boolean isServicePlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist p = Audio180290_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status stops the spinner. Other statuses are ignored. A
                // name that is not a PlaylistStatus makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the text in statusText as well as the view. onSaveInstanceState saves that field, and
     * other handlers compare it against no_track.
     */
    private void setStatusText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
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
     * Both time setters look up their view only while the cached field is null, and quietly skip
     * when the layout lacks it.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * View caches filled lazily. onStop and playTrackAt null some of them so the next use looks
     * the view up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Refreshes the seek bar and time once, and posts itself again after 1000 ms only while the
     * player is playing, so the loop ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost is tied to the seek bar, so it runs on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar on every call, then enables it only when the player holds this list.
     * It sets max and progress from the player, starts the progress loop while playing, and
     * installs a listener that seeks on user drags.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // An unprepared player has no usable duration, so progress is reset to 0 and the
                // labels are left as they are.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the title view cache is null, for example
                    // after playTrackAt clears it. setStatusText then looks the view up again.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int d = audioService.getDuration();
                    if (d != -1) {
                        setTotalTimeText(TimeFormatter.format(d));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second loop. It stops by itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call, so only the latest one is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set from broadcasts or the loop arrives
                        // with fromUser false, so it never triggers a seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
            else {
                // With no player or another list in the player, the seek bar is disabled so drags
                // cannot seek.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Starts playback of a row: sets the list's cursor, hands the list to the player and sends its
     * play intent with the index. It binds if not yet bound, or refreshes controls if it is.
     * Nothing happens if the adapter has no item at that index or the player is not connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The cursor is moved before the list is handed over, so the player sees the chosen
            // track as current.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ai = adapter != null ? adapter.getItem(index) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // Resume is turned off so the player starts the chosen track rather than a remembered
            // position.
            audioService.setShouldResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulled so updatePlayerControls rewrites the title from the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * On connect, it reads the player from the binder, refreshes controls and the blink, and
     * reconciles lists. An empty player gets this screen's list. A player holding the same list
     * has its instance adopted here, so adapter and player share one object. Indicators are then
     * redrawn from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The player is taken from the binder's serviceReference.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A null or empty player list is replaced by this screen's list.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // The same list is replaced by the player's own instance, so later cursor
                    // moves by either side show up in the rows.
                    playlist = svcPlaylist;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A pending request starts track 0 once the player is reachable.
                if (pendingScrollToCurrent) {
                    playTrackAt(0);
                    pendingScrollToCurrent = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService still refers to the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each connection starts a fresh CacheCheckTask, because row states may have changed while
     * unbound. onStop cancels it and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Queues a save of the cache index under FILENAME on connect.
            cacheService.queueSave(FILENAME);
            // Reconcile the rows with the cache and the player now that both can be read
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Audio180290.this;
            cacheCheckTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the service also drops pendingLoader.
            pendingLoader = null;
        }
    };

    /**
     * Maps a RingtoneManager type to its label for the error toasts.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            // Callers pass only the three RingtoneManager types, and any other value throws here.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * From API 23, changing the system ringtone needs the special write-settings grant. Older
     * versions need no grant, so they count as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Stores the request, then asks for confirmation and opens the system write-settings page for
     * this package. onActivityResult resumes the flow. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestItem = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings page open for this app directly.
                            intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                            // The result is matched by REQUEST_MODIFY_SYSTEM_SETTINGS in
                            // onActivityResult.
                            startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestItem = -1;
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingRequestItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or tapping outside counts as declining.
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                }
            });
    }

    /**
     * Reports telephony unless the phone type is PHONE_TYPE_NONE. A missing TelephonyManager
     * counts as telephony-capable.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Tablets without a phone radio answer PHONE_TYPE_NONE, and that hides the ringtone
        // option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of a ringtone request: make sure storage writing is granted, then call
     * setRingtone. The menu type is used as the permission request code, so
     * onRequestPermissionsResult knows which sound kind to set when the answer arrives.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestItem = index;

        // Already granted: the switch at the bottom applies the sound right away and clears the
        // pending request.
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // When the platform asks for a rationale, the request is made only after the user
            // confirms the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestType, which still holds type
                                    // unless another request replaced it.
                                    ActivityCompat.requestPermissions(Audio180290.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingRequestItem = -1;
                                    break;

                                default:
                                    pendingRequestType = -1;
                                    pendingRequestItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestItem = -1;
                        }
                    });
            }
            else {
                // No rationale needed, so the request goes straight to the system and its result
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Menu codes map to RingtoneManager types. Any other value sets nothing but still
            // clears the pending request.
            switch (type) {
                case REQ_CMENU_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQ_CMENU_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQ_CMENU_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    // Carries the service's current track over to a newly loaded playlist
    // and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null player or null new list does nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.beginComparison();
                // If the player's list already equals the new one, no cursor is carried over. If
                // it is a different playlist altogether, the method returns and the player keeps
                // its own list.
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old list's cursor is used unless it is -1 or its row no longer matches
                    // the player's current item. In those cases the item is looked up in the new
                    // list, first as an item, then by URL. Example: old cursor 4 matches the
                    // player's item, so the new list's cursor becomes 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or outside the new list leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto the new list, so rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the player had no list, which then adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Hands the current list to the manager and asks it to write the JSON file. The manager
     * replies with PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.action.SAVE", null, this, Audio180290_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180290_playlist.json");
        // Set before startService so the manager reads this list when it handles SAVE.
        Audio180290_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks that external storage is mounted, that the position is a valid row, that the row is
     * not a live stream, and that telephony exists when a ringtone is wanted. Then it hands the
     * item, the list folder and the type to SetRingtoneService. Each failed check shows a long
     * toast and stops.
     */
    private void setRingtone(int position, int type) {
        // Checked first, because the service needs mounted external storage whatever item is
        // chosen.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // A pending index of -1 fails isValidIndex and leads to the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Only the ringtone type needs telephony. Notification and alarm sounds
                    // proceed on devices without it.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The folder travels with the item so the service can locate asset files stored
                // under it.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means keep the current background. The accent goes on to the single-argument overload
     * either way.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int accentColor) {
        // The bar is found by the music_controls id, which the inflated controls layout must
        // carry.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 takes the active colour from the toolbar theme's text colour. The inactive colour starts
     * as the active one and is derived from the theme when one is set. Transport buttons and
     * labels get the active colour. Shuffle and repeat start inactive until their update methods
     * retint them.
     */
    private void applyThemeColors(int color) {
        // If the theme attribute resolves to 0, activeColor keeps its previous value.
        if (color == -1) {
            int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        }
        else {
            activeColor = color;
        }

        // Without a toolbar theme, inactive equals active, and the indicators then cannot show on
        // and off by colour.
        inactiveColor = activeColor;

        int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resid), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time =(TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start inactive here, and updateShuffleIndicator and
        // updateRepeatIndicator apply the real state once a mode is known.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180290_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared helper whether ads are enabled for this screen.
        return sAppHelper.isEnabled(this, "none");
    }

    /**
     * Lower-cases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The menu is built after onCreate, so a call that comes too early only sets
     * startProgressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // Remembered until the menu exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a later menu build does not restart a spinner that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only once the time view is known. It forces the label visible, since the blink may have
     * left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity, so it posts to the thread that built the activity. loadTrackInfo
     * and the asset fallback depend on that to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Last title text, saved in onSaveInstanceState and restored in onCreate.
     */
    private String statusText;

    /**
     * Handles the return from the system write-settings page and calls super for every request
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // resultCode is not used. The grant is read back through canWriteSettings, since the
            // settings page's result code does not report it.
            case REQUEST_MODIFY_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    // With the grant in place and a request still pending, the flow moves to the
                    // storage permission step. Without the grant, the request is dropped.
                    if (pendingRequestType != -1 && pendingRequestItem != -1) {
                        requestRingtonePermission(pendingRequestType, pendingRequestItem);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * send intents to the player. Prev and next move the player when it holds this list, or else
     * only move this list's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the player and starts it at the list's current index.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to track 0 when there is no list.
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio180290_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180290");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // The player's previous action is used only when it holds this list. Otherwise
                // only the local cursor moves and the rows redraw, without starting any audio.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // No list gives an error toast instead.
                    if (playlist != null) {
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
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, based on the stored preference rather
                // than the list field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
                // a toast.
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's item id carries the row position and its group id carries the action.
     * onContextItemSelected reads both. Invalid positions get no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // A null item gets the generic header and no track-info entry, but may still
                    // get the sound and share entries.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, matching the check in setRingtone.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(REQ_CMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(REQ_CMENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(REQ_CMENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative positions are ignored. Others start that row at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getString(R.string.Audio180290_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180290");
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id picks the
     * action. Unknown groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case REQ_CMENU_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQ_CMENU_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_CMENU_RINGTONE, index);
                        }
                    }
                    break;

                case REQ_CMENU_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQ_CMENU_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_CMENU_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case REQ_CMENU_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQ_CMENU_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_CMENU_ALARM_SOUND, index);
                        }
                    }
                    break;

                // Share text is the formatted track label, and when that comes out empty the
                // station name resolved from stationIndex is used instead.
                case 4: // share
                    if (shareAllowed) {
                        Intent si = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                String text = formatTrackLabel(ai);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNameResolver.resolve(this, stationIndex));
                                }

                                si = new Intent(Intent.ACTION_SEND);
                                si.setType("text/plain");
                                si.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (si != null) {
                            startActivity(si);
                        }
                    }
                    break;

                // Stores the row and shows the progress dialog. The fetch itself starts in
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            ai.type.isLiveStream();
                            gettingTrackInfoItem = ai;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a non-live downloadable row. When the cache service is unbound, the
                // same request goes as a DOWNLOAD intent with AUTOPLAY true.
                case 11: // play or download
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(ai.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", ai.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio180290_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180290");
                        }
                    }
                    break;

                // Same as group 11, but the intent fallback sends AUTOPLAY false.
                case 12: // download
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(ai.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", ai.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. Without it, the selection does
                // nothing.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.url);
                        }
                    }
                    break;

                // Groups 14 and 15 both go through playTrackAt.
                case 14: // play
                    playTrackAt(index);
                    getEventName();
                    getString(R.string.Audio180290_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180290");
                    break;

                case 15: // stream
                    playTrackAt(index);
                    getEventName();
                    getString(R.string.Audio180290_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180290");
                    break;

                case 16: // pause
                    // Pause and stop act only on the row that is current in the player's copy of
                    // this list. Other rows do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean playable  = playlist.isCurrentIndex(index);
                        if (playable) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean playable  = playlist.isCurrentIndex(index);
                        if (playable) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the row playing in this list, it seeks the player to 0 and zeroes its cache
                // progress. For any other row, it only zeroes cache progress, which needs the
                // bound cache. Rows redraw only when something changed.
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needsUpdate = true;
                        }
                        else if (cacheService != null) {
                            // With no bound cache and no current-row match, needsUpdate stays
                            // false and nothing is redrawn.
                            cacheService.setProgress(playlist.getUri(index), 0);
                            needsUpdate = true;
                        }

                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes through the bound cache when available, or else sends a DELETE intent to
                // AudioCacheService.
                case 19: // remove from cache
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(ai.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", ai.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default: {
                        result = super.onContextItemSelected(item);
                    }
                    break;
            }
        }
        else {
            // Id -1 means the entry carries no row, so super handles it.
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the controls and wires the buttons, sets up the list, and restores dialog and
     * status state. It then gets the playlist in one of three ways: ask the manager when the list
     * is expandable, build it directly from resource arrays, or wait for a manager already busy.
     * Manager answers arrive only after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180290_activity_title);

        // The controls bar starts as a ViewStub and is inflated here, before any findViewById on
        // its buttons.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Assumed present in audio_main. Later handlers call it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not resize the RecyclerView, so it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isLoadingTrackInfo = false;
        // Restores the dialog content, title text and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadInfoHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item, or an open info dialog, counts as track-info activity. Either
            // one lowers the load's max age below.
            if (gettingTrackInfoItem != null) {
                isLoadingTrackInfo = true;
            }
            else {
                isLoadingTrackInfo = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored text is written to the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any pending auto-start from an earlier instance is dropped.
        pendingScrollToCurrent = false;
        // A manager already loading or expanding will broadcast its result, so no new request is
        // made in that case.
        if (!Audio180290_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180290_track_types, R.array.Audio180290_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When track info was showing or loading, maxAge is 0 instead of one day
                // (86,400,000 ms).
                long maxAge = showingTrackInfo || isLoadingTrackInfo
                    ? 0L
                    : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAge);
            }
            else {
                // A non-expandable list is built directly from the four resource arrays, with the
                // stored modes, and shown without a manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio180290/playlist_555936_531164_180290";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withTracks(this,
                    R.array.Audio180290_track_files,
                    R.array.Audio180290_track_titles,
                    R.array.Audio180290_track_descriptions,
                    R.array.Audio180290_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A fresh start computes the flags. A recreated one keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180290_track_types, R.array.Audio180290_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets its spinner back.
            if (Audio180290_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        // The current rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last, so all controls exist when they are tinted.
        applyThemeColors(-1);
    }

    /**
     * The progress dialog's cancel stops the running fetch. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. OK and cancel both
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate spinner, since the fetch has no progress to report.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling before a fetch exists leaves the dialog to close by itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
            }
            break;

            case DIALOG_TRACK_INFO:
            {
                // Inflated once per dialog creation. Later showings reuse this view, and
                // onPrepareDialog refreshes it.
                trackInfoView = LayoutInflater
                    .from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops onSaveInstanceState from capturing a scroll
                            // offset for a closed dialog.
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
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, it fills each section and
     * hides a section's heading, divider and text when its value is empty. For the progress
     * dialog, it starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while the dialog is meant to be open and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, status and description use the same pattern: show
                    // heading, divider and text together, or hide all three.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Example: an empty artist hides the artist heading, divider and text, and the
                    // next section moves up.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else  {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restores the offset saved before recreation, or 0 for new
                                // content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else  {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starting the fetch here means each showing of the progress dialog starts a new fetch
            // for gettingTrackInfoItem.
            case DIALOG_GETTING_TRACK_INFO:
                {
                    AudioItem item = gettingTrackInfoItem;
                    if (item != null) {
                        // Live streams use the second remote task, non-live assets use
                        // AssetInfoTask, and other non-live items use the first remote task.
                        if (item.type.isLiveStream()) {
                            // When isNewBadHtml is false for the URL, no request is made and empty
                            // metadata goes straight to loadTrackInfo.
                            if (isNewBadHtml(item.url)) {
                                gettingTrackInfoItem = item;
                                TrackInfoConnectionListener2 listener = new TrackInfoConnectionListener2(this, item);
                                RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                                trackInfoTask = task;
                                task.execute(new String[] { item.url });
                            }
                            else {
                                // Empty metadata gives the title-only dialog.
                                loadTrackInfo(item, TrackMetadata2.empty());
                            }
                        }
                        else {
                            gettingTrackInfoItem = item;
                            TrackInfoConnectionListener listener = new TrackInfoConnectionListener(this, item);
                            // Asset tracks are read from the app's assets through a file
                            // descriptor instead of a network request.
                            if (item.isAsset()) {
                                AssetInfoTask task = new AssetInfoTask(listener);
                                trackInfoTask = task;

                                try {
                                    String file = item.url;
                                    // The list folder prefixes the asset path. Example: folder
                                    // "music" and url "a.mp3" open "music/a.mp3". An empty or null
                                    // folder uses the url as is.
                                    String folder = playlist != null ? playlist.folder : null;
                                    if (folder != null && !"".equals(folder)) {
                                        file = folder + "/" + file;
                                    }
                                    // openFd may throw IOException, for example when the asset is
                                    // missing or stored compressed. The catch below handles that.
                                    task.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
                                }
                                catch (IOException e) {
                                    // The fallback clears the fetch state and shows a dialog with
                                    // the row title, an offline zero-count status block and the
                                    // description.
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    String trackTitle = item.title;
                                                    trackInfoTitle = trackTitle;
                                                    String nl = System.getProperty("line.separator");
                                                    // Every figure in the fallback block is 0, with the
                                                    // offline status line.
                                                    String trackInfo =
                                                        getString(R.string.metadata_status_offline) + nl
                                                            + getString(R.string.metadata_current_listeners, 0, 0) + nl
                                                            + getString(R.string.metadata_peak_listeners, 0) + nl
                                                            + getString(R.string.metadata_max_listeners, 0) + nl
                                                            + getString(R.string.metadata_bitrate, 0);
                                                    trackInfoShoutcast = trackInfo;
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoDescription = item.description;

                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                        });
                                    }
                                }
                            }
                            else {
                                // Other non-live items are fetched remotely using their URL.
                                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                                trackInfoTask = task;
                                task.execute(new String[] { item.url });
                            }
                        }
                    }
                    else {
                        // With no item, the progress dialog is closed through the handler and an
                        // error event is logged.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }

                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    }
                }
                break;
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadInfoHtml. While that field is null,
     * every non-null URL counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadInfoHtml);
    }

    /**
     * Sets up share and refresh from the flags, and keeps refreshMenuItem so the spinner methods
     * can swap its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned as an always-visible action, or removed when showShareAction is false.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Found here and, if a spinner was requested before the menu existed, started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // A null refreshMenuItem makes later startRefreshAnimation calls store the request
            // instead of touching a menu item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running metadata fetch and drops the item and player references. Bindings and
     * receivers were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // Clearing the reference stops later callbacks from using the destroyed activity's player.
        audioService = null;
    }

    /**
     * Handles the toolbar items. Anything not consumed goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingPlaylist(), audioService, layoutManager);
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to the same
                // row.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio180290_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180290");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                consumed = true;
                break;

            // Repeat items apply only when a list exists. The shuffle items apply whether or not
            // there is one.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            // The share text comes from the player's now-playing text when it is prepared, plus
            // the item URL where allowed. Otherwise it is the formatted label of this list's
            // current row. When empty, the station-name fallback is used.
            case R.id.share:
                String text = "";
                // Uses the player even when it holds another list, so the text names whatever is
                // actually playing.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // The URL follows the title after a space, or stands alone when the title was
                    // empty or no_track.
                    AudioItem ci = audioService.getCurrentItem();
                    if (ci != null && ci.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ci.url;
                    }
                }
                else if (playlist != null) {
                    // NO_POSITION is -1, the same value the list uses for no current track.
                    if (playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                        text = formatTrackLabel(playlist.getCurrentItem());
                    }
                }

                // Example: nothing prepared and no current row, so the text stays empty and the
                // resolved station name is used.
                String shareLabel = text;
                if (shareLabel.length() == 0) {
                    shareLabel = getString(R.string.listening_to, StationNameResolver.resolve(this, stationIndex));
                }

                Intent si = new Intent(Intent.ACTION_SEND);
                si.setType("text/plain");
                si.putExtra(Intent.EXTRA_TEXT, shareLabel);
                startActivity(si);
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Written here so refreshPlaylistView on the next creation can scroll back.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL ticks shuffle on.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Unknown repeat values tick OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type passed as the code, and the row comes from
     * pendingRequestItem. The sound is set only when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes other than the three sound types go to super.
        switch (requestCode) {
            case REQ_CMENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQ_CMENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQ_CMENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * On return from the background, an expandable list is refreshed from the manager's last
     * status. An expanded list is expanded again, and a saved list is reloaded if no older than a
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists take part in the manager round trip. The ad refresh happens only
        // on this path.
        if (playlistExpandable) {
            AdManager.refresh();

            // Other statuses start nothing.
            PlaylistStatus status = Audio180290_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining state. onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog content, pending fetch, title text and refresh flags for onCreate to
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so onCreate can tell loading from idle.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // nothing is written and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All dialog strings are saved even when the dialog is closed, so a recreated dialog can
        // show the same text.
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
     * Binds the player if neither bound nor binding, and binds the cache service every time. It
     * registers the three receivers, one each, and refreshes the controls. The controls stay
     * disabled until onServiceConnected calls updatePlayerControls again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is refreshed on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The binding flag stops a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start. onStop unbinds it each time, which keeps the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created once per start. The null checks pair with onStop, which
        // unregisters and nulls them.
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

        // Manager results that arrive before this registration are not received.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the player connects, so it normally just disables the seek bar.
        updatePlayerControls();
    }

    /**
     * Saves an expandable list when the manager is idle, cancels the reconcile task, releases both
     * bindings and all three receivers, clears cached views, and stops the spinner and blink,
     * leaving the time label visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding.
        if (playlistExpandable && !Audio180290_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The task checks isCancelled between rows, so it stops soon after this.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // The binding flag is cleared too, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a flag check, relying on onStart having bound it. cacheService is nulled
        // so later actions use the intent fallbacks.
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

        // Views are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();
        // Stops the blink and shows the label, so it is not left hidden when the screen returns.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
