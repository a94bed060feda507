/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and plays them through a bound AudioService while a bound AudioCacheService tracks
 * downloads. The track list comes either straight from resource arrays or from
 * Audio180272_PlaylistManager, which loads, expands and saves it in the background, answers by
 * broadcast and hands the list over through its static current playlist. The playlist,
 * audioService and cacheService fields are shared by the receivers, both service connections,
 * CacheSyncTask and the menu handlers. onStart binds both services and registers the receivers,
 * and onStop saves the list, unbinds and unregisters them.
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
import com.mivorio.dev531164.app555936.CacheItem.CacheState;
import com.mivorio.dev531164.app555936.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555936.Playlist.ExpandMode;
import com.mivorio.dev531164.app555936.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control bar buttons and as context-menu and row-click listener
 * for PlaylistAdapter, which receives this activity in all three roles when refreshTrackList
 * creates it.
 */
public class Audio180272 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * The list shown in the recycler. onServiceConnected may swap in the service's own instance
     * when both describe the same playlist, after which index and state changes made by either
     * side are seen by both. The playlist receiver replaces it whenever the manager reports a
     * loaded or expanded list.
     */
    private Playlist playlist;

    /**
     * Follows the player's broadcasts; it is registered in onStart for five actions and
     * unregistered in onStop. Every branch is skipped unless the service's current list
     * isSamePlaylist the displayed one, so playback started from another list never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(Audio180272.this.isPlayingThisPlaylist()) {

                // The current state of the player changed, update controls to reflect the new state
                if("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    // The extra must hold the name of a PlaybackState constant: valueOf throws
                    // IllegalArgumentException for an unknown name and NullPointerException when
                    // the extra is missing.
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

                    PlaybackState state = PlaybackState.valueOf(stateName);

                    switch(state) {
                        // A new track is being prepared: the title is read from the service, the
                        // pause button shows before audio actually starts, and the bar and elapsed
                        // label restart at 0:00.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Stopping the blinker leaves the time view in whatever visibility its
                            // last run set, so it is forced visible here and in the other
                            // non-paused states.
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Update the SeekBar, in case the stream is being re-started after a pause
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused swaps back to the play button and starts the blinker, which keeps
                        // toggling the elapsed time until another state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if(blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // onStop nulls seekBar, so a Stopped broadcast arriving before
                            // updateSeekBar runs again looks the view up before resetting it.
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

                            // statusText mirrors the title through setTrackTitle; the title is
                            // cleared unless it already reads the no_track text, so that message
                            // survives a stop.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Whichever case ran above, every state change rebinds all rows through the
                    // adapter.
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // The current position within the current track changed
                else if("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // The position is in the same units as the bar's maximum, which
                        // updateSeekBar sets from audioService.getDuration(); TimeFormatter turns
                        // it into the elapsed label.
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                // The "now playing" text changed
                else if("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // Null or empty text shows the no_track string. Non-empty text is blanked
                    // while the player is stopped and the title doesn't already read no_track,
                    // matching what the Stopped case leaves behind.
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if(audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                }

                // There was an error.  Show an error message, if there is one.
                else if(!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // Only ERROR broadcasts reach this branch. A message replaces the title;
                    // without one the title stays as it was.
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if(text != null) {
                        setTrackTitle(text);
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent to
     * Audio180272_PlaylistManager. The playlist itself isn't in the intent; both list branches
     * read it from Audio180272_PlaylistManager.getCurrentPlaylist(), and a null result leaves the
     * displayed list unchanged.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentList = null;

                // Computed before playlist is replaced, so it compares the service's list with the
                // list displayed until now. It stays true when the service holds no list and turns
                // false when no service is connected, which also guarantees audioService is
                // non-null where sameAsActive is used below.
                boolean sameAsActive = true;
                if(audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if(oldPlaylist != null && !oldPlaylist.isSamePlaylist(playlist)) {
                        sameAsActive = false;
                    }
                } else {
                    sameAsActive = false;
                }

                // Saved user choices override whatever modes the loaded list carried, so a reload
                // never changes shuffle or repeat.
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                currentList = Audio180272_PlaylistManager.getCurrentPlaylist();
                if(currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshTrackList so the new list already carries the service's
                    // current index and player state when the adapter binds its rows.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Sends a SAVE request so the manager writes the list just loaded, with the
                    // saved modes applied, to Audio180272_playlist.json.
                    savePlaylist();

                    // When the service was playing the previously displayed list, or held none, it
                    // is pointed at the new instance so later index changes are shared.
                    if(sameAsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // A player that is paused on this list restarts the blinker, which onStop may
                    // have stopped.
                    if(audioService != null && isPlayingThisPlaylist()) {
                        PlaybackState state = audioService.getState();

                        if(state == PlaybackState.Paused) {
                            if(blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }

            // If the playlist isn't stored locally, or it's too old, expand the playlist and save it
            else if("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist in the background
                expandPlaylist();
            }

            // The playlist expanded, replace the currently displayed playlist
            else if("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded branch, but without a SAVE request, since
                // expandPlaylist already asked the manager to save after expanding.
                Playlist currentList = null;

                boolean sameAsActive = true;
                if(audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if(oldPlaylist != null && !oldPlaylist.isSamePlaylist(playlist)) {
                        sameAsActive = false;
                    }
                } else {
                    sameAsActive = false;
                }

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                currentList = Audio180272_PlaylistManager.getCurrentPlaylist();
                if(currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if(sameAsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                }
                // The refresh spinner stops even when no list came back, so a failed hand-over
                // doesn't leave it turning.
                stopRefreshAnimation();
            }

            else if(!"com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant. Only
                // ERROR_EXPANDING has an effect here, stopping the spinner that expandPlaylist
                // started; other statuses are ignored, and a missing extra does nothing.
                String statusName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");

                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist row's cache entry with the files on storage and with the player's
     * state, off the main thread. The activity field must be set before execute(), as
     * cacheConnection does; the Boolean result says whether any entry was changed, and
     * onPostExecute then rebinds the rows. onStop cancels it, and both loops check isCancelled()
     * before each row.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio180272 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            AudioCacheService cacheService = activity.cacheService;

            if(activity.playlist != null && cacheService != null) {
                // When storage can't be read, no file can be confirmed, so every entry flagged as
                // cached is unflagged. Trace: readable with the file present keeps the flag;
                // readable with the file missing clears it; unreadable clears it either way.
                boolean allowDeleteCached = NetworkUtils.isStorageReadable();
                // Queued downloads are restarted only when storage is writable.
                boolean allowDownloadQueued = NetworkUtils.isStorageWritable();

                if(activity.audioService != null) {
                    // When another list is playing, rows are compared with AudioItem.empty()
                    // instead of the service's current item.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            String url = item.url;
                            boolean itemPlaying = item.isSameTrack(currentItem);

                            if(cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                if(cacheItem.cached && !(allowDeleteCached && activity.isCachedFile(cacheService, url))) {
                                    cacheService.setCached(url, false);
                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // Restarts a queued download for downloadable items that aren't
                                // live streams, with the same arguments the context menu's cache
                                // action, group 12, uses.
                                if(allowDownloadQueued && cacheState == CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if(cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry left over from earlier playback
                                    // is set STOPPED unless its row is the one playing now from
                                    // this list.
                                    if(!playingThisPlaylist || !itemPlaying) {
                                        cacheService.setStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing row's status is then set from the service, whether or
                            // not the cache already held an entry for its url: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and untouched otherwise.
                            // changed is set even if the status was already the same, so the rows
                            // are rebound on every run while this row plays or pauses.
                            if(playingThisPlaylist && itemPlaying) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a connected player only the cached flags are checked, under the same
                    // storage rule as above.
                    int itemCount2 = activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < itemCount2 && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            String url = item.url;

                            if(cacheService.contains(url) && cacheService.getItem(url).cached
                                    && !(allowDeleteCached && activity.isCachedFile(cacheService, url))) {
                                cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playlist or a cache service nothing is checked and the task reports no
                // change.
                if(activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;

            // Skips the rebind when the task was cancelled, as onStop does, or when the recycler
            // is missing.
            if(!isCancelled() && changed && activity.trackRecycler != null) {
                RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirror of the title text, written only through setTrackTitle and saved as StatusText in
     * onSaveInstanceState.
     */
    String statusText;
    /**
     * Background colour last passed to applyThemeColors.
     */
    private int layoutColor;

    /**
     * Whether the track resource arrays need expanding, as Playlist.isExpandable decides. It
     * controls whether onStop saves the list and onRestart reloads it, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first row plays as soon as both the list and the service are ready;
     * onServiceConnected and refreshTrackList both check it and reset it.
     */
    private boolean startPending;
    /**
     * Content view of the track-info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Item whose info is loading behind dialog 3; onPrepareDialog reads it, and it is saved as
     * GettingTrackInfo so the request survives recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * Vertical scroll of the info dialog's ScrollView, restored by a posted scrollTo after the
     * text is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; an empty or null text hides its whole section. All of them
     * are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * True while the info dialog is showing; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh animation is asked for before the options menu exists;
     * onCreateOptionsMenu starts the animation then.
     */
    private boolean startProgressPending;
    /**
     * Refresh menu item, held only while needRefresh is true; its action view shows the progress
     * spinner.
     */
    private MenuItem refreshItem;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;

    private boolean retainingInstance;
    /**
     * Task started each time the cache service connects; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheListener cacheListener;

    /**
     * Passed to StationNameResolver when a share text needs a fallback name.
     */
    int colorIndex = -1;

    /**
     * Url of the last live stream whose metadata request failed, written from the task's error
     * callback, hence volatile. isNewBadHtml compares against it so the same stream isn't asked
     * again.
     */
    volatile String lastBadHtml;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Cancelable trackInfoTaskRef;

    /**
     * Permission request waiting on a dialog, the settings screen or the system prompt, with -1
     * meaning none. Codes 1, 2 and 3 stand for ringtone, notification and alarm, and
     * pendingRequestExtra holds the row index they apply to.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    private AudioServiceReceiver audioServiceReceiver;

    private static boolean firstRun = true;
    /**
     * One instance shared by every instance of the activity, queried by shouldShowAds.
     */
    private static MivorioActivity.AdHelper adGate = new MivorioActivity.AdHelper();

    /**
     * Before Android 6.0 (API 23) the settings permission is granted at install, so only from that
     * level on is Settings.System.canWrite asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        int sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * counts as telephony present. The result hides the ringtone menu entry and makes setRingtone
     * refuse the ringtone type.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(manager != null) {
            int phoneType = manager.getPhoneType();
            if(phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false. After an
     * info request for stream X fails, asking for X again skips the network and shows empty
     * metadata.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = false;

        if(url != null) {
            result = !url.equals(lastBadHtml);
        }

        return result;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finishes a ringtone request once the settings permission is in place. The code and row are
     * stored first so the rationale dialog and onRequestPermissionsResult can complete it later;
     * when storage permission is already granted, setRingtone runs at once and the pending values
     * are cleared.
     */
    private void handleStoragePermission(int requestCode, int rowId) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = rowId;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After the user has denied once, the rationale dialog comes first, and only its OK
            // button asks the system; the other button or cancelling drops the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code so the result reaches
                                        // onRequestPermissionsResult under the matching case.
                                        ActivityCompat.requestPermissions(Audio180272.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears directly, under the same request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Codes other than 1, 2 and 3 set nothing, but the pending values are still cleared
            // below.
            switch (requestCode) {
                case 1:
                    setRingtone(rowId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(rowId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(rowId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Offers to open the system screen that lets the app modify settings, with request code 50.
     * The pending values stay set across it so onActivityResult can go on to the storage
     * permission; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int rowId) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = rowId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                // The screen's result code isn't used; onActivityResult asks
                                // canWriteSettings() again instead.
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // Request code 50 is a request to allow this app to modify system settings
            case 50:
                // Continues only when both pending values are set; a settings permission still
                // missing drops the request.
                if(canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                        handleStoragePermission(pendingRequestCode, pendingRequestExtra);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
                break;

        }

        // Every request code, 50 included, also reaches super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set in onServiceConnected and kept after unbinding until onDestroy nulls it, so many checks
     * below test this field rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceStarting together keep onStart and playTrack from binding twice;
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Icon and text tints; applyThemeColor replaces both from the toolbar theme in onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These flags gate the context-menu entries and actions for ringtone, notification sound,
     * alarm sound and sharing; shareVisible decides whether the share action appears in the
     * options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Visibility the blinker applies on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; showTrackInfo and the info loading code post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;
            // Refreshes the controls before the lists are reconciled below.
            updateSeekBar();

            // A player already paused when the connection arrives starts the blinker immediately.
            if(audioService.getState() == PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes the displayed list. One holding
                // the same playlist keeps its instance and the activity adopts it, so index and
                // state changes made by either side are seen by both. A service playing a
                // different list is left alone.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);

                    // Force an adapter update
                    PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A start requested before the service connected plays the first row now, once.
                if(startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }

            // The indicators come from the saved preferences, whatever list the service holds.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder contract as the audio connection.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            cacheService.queueSave("Audio180272_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio180272.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService stays set until onStop clears it.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Makes the current time text blink while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                // Each run flips blinkVisible, so runs alternate: with blinkVisible false the view
                // turns invisible and the next run shows it again.
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when both the service and a list exist and the service's list isSamePlaylist this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;

        if(audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            isPlayingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
        }

        return isPlayingThisPlaylist;
    }

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year
     * exist in parentheses, then the url when shouldShareUrl() allows it, all wrapped in the
     * listening_to string. Example: title Song, artist A, no album, year 1999 gives Song (A,
     * 1999). An item without a title uses its url instead, and a null item or one without a url
     * gives an empty description.
     */
    private String getTrackDescription(AudioItem item) {
        String description;

        if(item != null) {
            description = item.title;

            if(description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";

                    if (hasArtist) {
                        description = description + artist;

                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;

                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }

                    description = description + ")";
                }

                // The url is appended after a space, and only for titled items; untitled items
                // already show their url.
                if (item.shouldShareUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        return getString(R.string.listening_to, description);
    }

    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        // Live-stream metadata fills the title and the status text; a null result, or
        // TrackMetadata2.empty() compared by reference, leaves only the item's title and an empty
        // status.
        if(metadata != null && metadata != TrackMetadata2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if(metadata.getSongTitle().length() > 0) {
                // The song currently on air follows the stream title after a blank line.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // One line each: online or offline, current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream metadata carries no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself.
        trackInfoDescription = item.description;
    }

    /**
     * Called from the live-stream branch of onPrepareDialog and from its listener. The dialog
     * steps are posted to handler so they run on the main thread: remove the progress dialog, fill
     * the fields, reset the scroll and show the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Cleared at once rather than in the posted runnable, so a state save in between doesn't
        // persist the finished request.
        trackInfoTaskRef = null;
        pendingInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // onError records lastBadHtml just before calling here, so failed requests are
                    // logged under the second label.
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
     * Evaluates to audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before the options menu exists the request is remembered in startProgressPending, and
     * onCreateOptionsMenu applies it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Also drops a deferred request, so a spinner that never started won't start later.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays. A list built from the
     * key and saved modes is set as the manager's current playlist first, which the manager reads;
     * the intent carries the four array ids, the file name and a save-after-expanding flag. The
     * manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until one arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180272_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        builder.key = "Audio180272/playlist_555936_531164_180272";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();

        Playlist playlist = builder.build();
        Audio180272_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180272_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180272_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180272_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180272_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180272_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    // Hands the playlist to the service, keeping the service's current track if it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist preservedList = audioService.getPlaylist();
            if(preservedList != null) {

                // Called before the comparisons that follow.
                Playlist.beginComparison();

                // Compares with the playlist field, which both callers have just set to
                // newPlaylist. When they are equal only the player state is copied. When the
                // service is on another playlist the method returns without touching the service,
                // so that playback continues undisturbed.
                if(!preservedList.equals(playlist)) {
                    if(!preservedList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The preserved index is trusted only when its item is the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by url. Example: the service plays row 3 and the new list
                    // gains one row in front of it, so indexOf finds the track at 4.
                    int index = preservedList.getCurrentIndex();
                    if(index == -1 || !AudioItem.sameTrack(preservedList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A -1 or out-of-range index keeps the new list's own current index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied so the new list reports the player's state even when the service held an
                // equal list.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service held no list, which then simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) under listIndex, plus the player state
     * name and current index, in the activity's own preferences, which are separate from
     * getPrefs(); refreshTrackList reads listIndex back.
     */
    private void saveListPosition() {
        if(trackLayoutManager != null) {
            int firstVisibleIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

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
     * Creates the adapter on the first call, passing this activity as context, context-menu
     * listener and click listener, and otherwise swaps the playlist into the existing adapter. It
     * then scrolls to the row saved by saveListPosition, row 0 when none was saved.
     */
    private void refreshTrackList() {
        if(trackRecycler != null) {
            if (trackRecycler.getAdapter() == null) {
                trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180272));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int topItemIndex = prefs.getInt("listIndex", 0);
                if(trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(topItemIndex);
                }
            }

            if(startPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsCurrent = playlist.isSamePlaylist(servicePlaylist);

                // Reads as isStopped() || (isPaused() && !sameAsCurrent): a stopped player, or one
                // paused on another list, starts the first row, while a player busy with this list
                // is left alone. startPending is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrent) {
                    playTrack(0);
                }
                startPending = false;
            }
        }
    }

    /**
     * SHUFFLE tints the current icon with the primary colour; SEQUENTIAL and any other mode
     * restore the shuffle icon in the secondary tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the displayed list and to the service's list, updates the button,
     * persists the name under PLAYLIST_MODE and shows the toast when one is given; the options
     * menu passes null for no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when hasSameOrder reports an order different
            // from the displayed list, so a list already matching the one shuffled above isn't
            // shuffled a second time.
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                boolean differentTracks = true;
                if(playlist != null) {
                    differentTracks = !servicePlaylist.hasSameOrder(playlist);
                }

                if(differentTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in primary and
     * ALL_TRACKS the repeat icon in primary; any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null) {
            switch(repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the displayed list, the indicator and the REPEAT_MODE
     * preference; a null or empty toast message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The manager takes the list from the static setCurrentPlaylist, not from the intent, so it
     * must be set before startService; the intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.action.SAVE", null, this, Audio180272_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180272_playlist.json");

        Audio180272_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the bar up on each call, since onStop nulls it. The bar is enabled only while the
     * service plays this list; then its maximum, position and time labels come from the service,
     * with -1 from getPosition or getDuration shown as 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is loaded only when titleView is null, as after onStop or
                    // playTrack cleared it.
                    if(titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                        // Starts the once-a-second progress updates, which continue only while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; the elapsed
                        // label follows the thumb either way.
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Brings the play and pause buttons in line with the service's current state.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the bar and elapsed label from the service and reposts itself every 1000 ms while
     * playing; once playback stops the chain ends until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is clamped by the SeekBar to its minimum, and the label
                        // reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows the pause button only when playing and the service's list is this one, the play button
     * otherwise. Both buttons are found on first use and skipped when the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = isPlaying && isPlayingThisPlaylist();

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

        if( pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast instance is reused, its text replaced on each call; null or empty messages are
     * ignored.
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

    /**
     * Keeps statusText equal to the shown title so it can be saved and compared with the no_track
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Found on first use and cached in the field.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current in the displayed list and, when the adapter has an item there and a
     * service has connected, hands the list to the service and sends its play action with the
     * index. Without a connected service nothing plays.
     */
    private void playTrack(int trackIndex) {

        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);

            // The play action and the class both come from the running service, so the intent
            // reaches that service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio180272.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Cleared so the next updateSeekBar reads the new track's title from the service.
            titleView = null;

            // An unbound service is bound with the play intent and onServiceConnected refreshes
            // the controls; a bound one gets updateSeekBar now.
            if(!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a list exists, the row is valid, the
     * item isn't a live stream and, for ringtones only, that the device has telephony; each
     * failure shows a toast naming the problem. Otherwise SetRingtoneService gets the item, the
     * list's folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        boolean storageAvailable = false;

        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            storageAvailable = true;
        }

        if(storageAvailable) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {

                        if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own
     * getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored name, or OFF when none is stored; an unknown stored name makes valueOf
     * throw IllegalArgumentException. The fallback to the list, then the service, then OFF runs
     * only when getPrefs returns null.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            shuffleMode  = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180272_activity_title);

        // Show the music control bar
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the control bar into the stub; setInflatedId(View.NO_ID) keeps the id the
        // inflated layout declares.
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            if(controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The content layout must hold R.id.recycler, since the calls below use it without a null
        // check.
        trackRecycler = (RecyclerView)findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        boolean restoringTrackInfo = false;

        // Restores the info dialog texts, the title and the menu flags written by
        // onSaveInstanceState under the same keys.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the info dialog was showing or still loading; it sets the playlist load's
            // maximum age to 0 below.
            restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startPending = false;
        // While the manager is still busy its broadcast will deliver the list, so nothing is
        // loaded here: a fresh start only recomputes the flags, and an expansion in progress
        // restarts the spinner.
        if(Audio180272_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180272_track_types, R.array.Audio180272_track_files);
                needRefresh = playlistExpandable;
            }
            if(Audio180272_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable lists load from the saved file through the manager with a maximum age of
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when the info dialog is being restored.
            // Lists that need no expanding are built straight from the resource arrays and shown
            // at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180272_track_types, R.array.Audio180272_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                long maxAgeMsec = 24 * 60 * 60 * 1000;
                if(showingTrackInfo || restoringTrackInfo) {
                    maxAgeMsec = 0;
                }
                loadPlaylist(maxAgeMsec);
            } else {

                PlaylistExpander builder = new PlaylistExpander(this);
                builder.key = "Audio180272/playlist_555936_531164_180272";
                PlaylistExpander trackBuilder = builder.withTracks(this, R.array.Audio180272_track_files, R.array.Audio180272_track_titles, R.array.Audio180272_track_descriptions, R.array.Audio180272_track_types);
                trackBuilder.expandMode = ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.className = getClass().getName();

                playlist = trackBuilder.build();
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display =  wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colours derived from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Codes 1, 2 and 3 finish the ringtone, notification and alarm requests for the stored row
     * when the first permission was granted; a denial does nothing. Other codes go to super. The
     * pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    @Override
    public void onClick(View view) {

        if(view != null) {
            int id = view.getId();

            // Play hands the displayed list to the service and starts its current row, or row 0
            // without a list; with no connected service the click does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEvent();
                    getString(R.string.Audio180272_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180272");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When this list is playing the service moves to the previous track; otherwise
                // only the displayed list's current index moves and the rows are rebound.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio180272.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio180272.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio180272.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // The next button mirrors the previous button, advancing the displayed list as
                    // a manual step when this list isn't playing.
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio180272.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any saved mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                RepeatMode repeatMode = getSavedRepeatMode();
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
                }
            }
        }
    }

    // True if the cache service holds a downloaded copy of the given url
    private boolean isCachedFile(AudioCacheService cacheService, String url) {
        // False for a null or empty url or without a cache service; otherwise true only if
        // the file at the cache path exists.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Binds the audio service with its START action unless a bind is done or under way, and binds
     * the cache service on every start to match the unconditional unbind in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, so a second onStart before
        // onStop doesn't register it twice.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Updates the controls now; onServiceConnected refreshes them again once the service
        // connects.
        updateSeekBar();
    }

    /**
     * Asks the manager for the saved list, accepted only if not older than maxAgeMsec. The answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list
     * instead.
     */
    private void loadPlaylist(long maxAgeMsec) {

        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180272.PlaylistManager.action.LOAD", null, this, Audio180272_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180272_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);

        startService(intent);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row index: 6 info, 1 ringtone (only with
     * telephony), 2 notification, 3 alarm, 4 share. Nothing is added for an invalid row or a
     * missing list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackNum) {

        if(playlist != null) {

            if (playlist.isValidIndex(trackNum)) {

                AudioItem item = playlist.getItem(trackNum);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, trackNum, 0, R.string.audio_context_menu_track_info);

                }
                else {
                    // A row without an item gets the generic title and no info entry, but may
                    // still get the other entries.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if(ringtoneAllowed) {
                    if(hasTelephony()) {
                        menu.add(1, trackNum, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if(notificationAllowed) {
                    menu.add(2, trackNum, 0, R.string.audio_context_menu_notification_sound);
                }

                if(alarmAllowed) {
                    menu.add(3, trackNum, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(shareEnabled) {
                    menu.add(4, trackNum, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row index given to menu.add; -1 goes to super.
        int position = item.getItemId();

        if(position != -1) {
            handled = true;

            switch(item.getGroupId()) {

                // Set the item as a ringtone
                case 1:
                    if(ringtoneAllowed) {

                        // Ringtone and notification requests pass their RingtoneManager type, 1
                        // and 2, as request code; the settings permission is checked first, then
                        // storage.
                        if(canWriteSettings()) {
                            handleStoragePermission(RingtoneManager.TYPE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, position);
                        }
                    }
                    break;

                // Set the item as a notification sound
                case 2:
                    if(notificationAllowed) {

                        if(canWriteSettings()) {
                            handleStoragePermission(RingtoneManager.TYPE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, position);
                        }
                    }
                    break;

                // Set the item as an alarm sound
                case 3:
                    if(alarmAllowed) {

                        if(canWriteSettings()) {
                            // Alarm requests pass code 3, which handleStoragePermission and
                            // onRequestPermissionsResult map to TYPE_ALARM, whose own value is 4.
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Share the track
                case 4:
                    if(shareEnabled) {

                        Intent sendIntent;

                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if(audioItem != null) {
                                String description = getTrackDescription(audioItem);
                                // Falls back to the station name from StationNameResolver when the
                                // description is empty.
                                if(description.length() == 0) {

                                    String stationName = StationNameResolver.resolve(this, colorIndex);

                                    description = getString(R.string.listening_to, stationName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }

                        if(sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // View metadata
                case 6:
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if(item2 != null) {
                            item2.type.isLiveStream();

                            // Showing dialog 3 runs onPrepareDialog, which starts loading the info
                            // for pendingInfoItem.
                            pendingInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;

                // Download the file and play it
                case 11:
                    // Download and play, only for downloadable items that aren't live streams. The
                    // bound path passes true as the third argument; without a bound cache service
                    // the request goes as a DOWNLOAD intent with AUTOPLAY true.
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if(item2 != null && item2.isDownloadable()) {
                            if(!item2.type.isLiveStream()) {
                                if(cacheService != null) {
                                    cacheService.download(item2.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
                                    intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getString(R.string.Audio180272_activity_title);
                                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180272");
                            }
                        }
                    }
                    break;

                // Cache the file
                case 12:
                    // Same as group 11 with autoplay off.
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if(item2 != null && item2.isDownloadable()) {
                            if(!item2.type.isLiveStream()) {

                                if(cacheService != null) {
                                    cacheService.download(item2.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
                                    intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancel Downloading
                case 13:
                    if(playlist != null) {
                        // Cancelling needs a bound cache service; without one the entry does
                        // nothing.
                        if(cacheService != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if(item2 != null) {
                                cacheService.cancelDownload(item2.url);
                            }
                        }
                    }
                    break;

                case 14:
                    playTrack(position);
                    getAnalyticsEvent();
                    getString(R.string.Audio180272_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180272");
                    break;

                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getString(R.string.Audio180272_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180272");
                    break;

                // Pause applies only to the current row of the list the service is playing; other
                // rows do nothing.
                case 16:
                    boolean pause = false;

                    if(audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if(playlist.isSamePlaylist(servicePlaylist)) {
                            boolean sameTrack = playlist.isCurrentIndex(position);

                            if(sameTrack) {
                                pause = true;
                            }
                        }

                        if(pause) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop follows the same rule as pause.
                case 17:
                    boolean stop = false;

                    if(audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if(playlist.isSamePlaylist(servicePlaylist)) {
                            boolean sameTrack = playlist.isCurrentIndex(position);

                            if(sameTrack) {
                                stop = true;
                            }
                        }

                        if(stop) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restarting the current row of the playing list seeks the player to 0 and resets
                // its cached progress; any other row only has its cached progress reset, which
                // needs the cache service. Rows are rebound when either happened.
                case 18:
                    boolean seek = false;

                    if(audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        // Are we seeking to the beginning of the currently playing track?
                        if(playlist.isSamePlaylist(servicePlaylist)) {
                            boolean sameTrack = playlist.isCurrentIndex(position);

                            if(sameTrack) {
                                seek = true;
                            }
                        }

                        if(seek) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            audioService.seekTo(0);

                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            seek = true;
                        } else {

                            // Are we seeking to the beginning of a cached track?
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                seek = true;
                            }
                        }

                        if(seek) {
                            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or by a DELETE intent when
                // none is bound.
                case 19:
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if(item2 != null) {
                            if(cacheService != null) {
                                cacheService.deleteItem(item2.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:

                    handled = super.onContextItemSelected(item);
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0) {
            playTrack(position);

            getAnalyticsEvent();
            getString(R.string.Audio180272_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180272");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries matching the saved shuffle and repeat modes each time the
        // menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                int resId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(resId);

                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();

                int resId;
                switch(repeatMode) {
                    case OFF: resId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = submenu.findItem(resId);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat entries need a list. Shuffle entries don't, but they leave handled false,
                // so super also receives those items.
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // Scrolls the list to the playing row through PlaylistAdapter's helper.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, trackLayoutManager);
                handled = true;
                break;

            case R.id.refresh:

                // The scroll position is saved first so refreshTrackList restores it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio180272_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180272");

                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                if(true) {

                    String description = "";
                    // A prepared service supplies the now-playing text, unless it is the no_track
                    // string, plus the current item's url when it may be shared; otherwise the
                    // list's current row is described by getTrackDescription. An empty result
                    // falls back to the station name.
                    if(audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }

                        AudioItem item2 = audioService.getCurrentItem();
                        if(item2 != null && item2.shouldShareUrl()) {
                            if (description.length() > 0) {
                                description = description + " ";
                            }
                            description = description + item2.url;
                        }
                    } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        description = getTrackDescription(item2);
                    }

                    if(description.length() == 0) {
                        String appName = StationNameResolver.resolve(this, colorIndex);

                        description = getString(R.string.listening_to, appName);
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(sendIntent);
                    handled = true;
                }
                break;

            case R.id.stop:
                if(true) {
                    if(audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio180272.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the action bar when visible and removed otherwise.
        if(shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Start the refresh animation
        if(needRefresh) {
            // The refresh item is kept only when needRefresh is set, and a spinner asked for
            // before the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);

            if(startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class's createOptionsMenu result for the inflated menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text colour when given -1,
     * and secondaryColor as that theme's inactive variant of it, falling back to primaryColor
     * without the theme attribute. It then tints the play, pause, previous and next buttons and
     * the texts with the primary colour, and the shuffle and repeat indicators with the secondary
     * one.
     */
    private void applyThemeColor(int color) {

        if(color == -1) {
            int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(attrId != 0) {
                Context style = ThemeUtils.getThemedContext(this, attrId);
                primaryColor = ThemeUtils.getTextColor(style);
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(attrId != 0) {
            Context style = ThemeUtils.getThemedContext(this, attrId);
            secondaryColor = ThemeUtils.getInactiveColor(style, primaryColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if(button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if(button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }


        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if(button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if(button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int color) {
        // A background colour of -1 leaves the control bar's background as it is.
        if(backgroundColor != -1) {
            layoutColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(layoutColor);
            }
        }

        applyThemeColor(color);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and player state each time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 shows the track info and dialog 3 a progress message while it loads; other ids go
     * to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;

        switch(id) {
            // The track information dialog
            case 2:
                Dialog dlg = null;

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                        })
                        .create();

                return dlg;

            // The "getting track info" dialog
            case 3:
                dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task, drops the pending item and removes
                        // the dialog; without a running task nothing is undone.
                        if(trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The track information dialog
        if(id == 2) {

            // Each section (heading, divider line and text) shows only when its text is non-empty
            // and is hidden completely otherwise; an empty title shows track_has_no_title instead.
            if(showingTrackInfo && trackInfoView != null) {

                TextView descriptionText;
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if(id == 3) {
            // Schedule an async task to load track info
            final AudioItem item = pendingInfoItem;

            // Live streams ask RemoteTrackInfoTask2 for stream metadata unless their url failed
            // last time, in which case empty metadata shows at once. Other items read their tags
            // through AssetInfoTask for bundled assets and RemoteTrackInfoTask otherwise.
            if(item != null) {

                if(item.type.isLiveStream()) {
                    if(isNewBadHtml(item.url)) {
                        pendingInfoItem = item;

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

                        RemoteTrackInfoTask2 task2 = new RemoteTrackInfoTask2(listener);
                        trackInfoTaskRef = task2;

                        task2.execute(new String[] { item.url });

                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    pendingInfoItem = item;

                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // Runs the same steps as showTrackInfo, but directly rather than
                            // posted to handler.
                            trackInfoTaskRef = null;
                            pendingInfoItem = null;
                            removeDialog(3);

                            // Without tags the item's own title shows, and no artist, album or
                            // year.
                            trackInfoTitle = metadata != null ? metadata.title : item.title;
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTaskRef = task;
                        try {
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the list's folder when it is set:
                            // folder music and url a.mp3 open music/a.mp3.
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[] { afd } );

                        } catch (IOException ioe) {
                            // When the asset can't be opened the request is dropped and the
                            // progress dialog removed, with no info dialog shown.
                            ioe.printStackTrace();

                            trackInfoTaskRef = null;
                            pendingInfoItem = null;

                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

                        trackInfoTaskRef = task;

                        task.execute(new String[] { item.url });
                    }
                }
            } else {
                // Without an item there is nothing to load, so the progress dialog is removed and
                // the case is logged.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }

                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Back from stopped, an expandable list refreshes the ads and is reloaded: EXPANDED status
     * expands again, SAVED loads the file with the 24-hour age limit, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio180272_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view
     * only while the info dialog shows; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if(pendingInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if(playlistExpandable) {
            if(!Audio180272_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled and dropped; a new one starts at the next cache connection.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed bind is released, and both flags reset so the next onStart binds again;
        // audioService itself stays set until onDestroy.
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache service is unbound every time, matching the bind in each onStart; with
        // cacheService null, context-menu groups 11, 12 and 19 fall back to intents.
        unbindService(cacheConnection);
        cacheService = null;

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker stops and the time view is left visible, so the screen never returns with it
        // hidden.
        if(blinker != null) {
            blinker.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next lookups find fresh views; updateSeekBar and the setters look them up
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A pending info task is cancelled when the activity is destroyed.
        if(trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }

        pendingInfoItem = null;

        audioService = null;
    }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio180272_activity_title); }

    /**
     * Ads show as adGate decides for this activity.
     */
    @Override
    protected final boolean shouldShowAds() { return adGate.isEnabled(this, "none"); }

}
