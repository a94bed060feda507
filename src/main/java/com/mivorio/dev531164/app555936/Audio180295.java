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

/**
 * The field playlist is this screen's list, and the service may be playing it, an equal copy or
 * something else. Most UI updates first call isPlayingPlaylist so that controls show playback
 * state only when the service queue has the same contents. The activity is its own click listener
 * for the control buttons and its own item-click and context-menu listener for PlaylistAdapter
 * rows.
 */
public class Audio180295 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Receives the playback broadcasts registered in onStart. Each handler sits inside the
     * isPlayingPlaylist check, so state, position, title and error broadcasts sent while the
     * service plays a different queue leave this screen's controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                // The STATE extra goes through PlaybackState.valueOf, which throws for a null or
                // unknown name, so the sender must put an exact PlaybackState constant name in it.
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        case Playing:
                            // Playing: updateSeekBar reloads the maximum, position and total time
                            // and starts the one-second progress loop, then the pause button
                            // replaces the play button.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop blinking text
                            if (blinkTimer != null && currentTimeView != null) {
                                // The time text is forced visible after stopping the blink,
                                // because the timer may have stopped in its hidden phase and would
                                // otherwise leave the time invisible.
                                blinkTimer.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            break;

                        // Preparing: a new track is about to play, so the title is read from the
                        // service and the bar and time are reset to zero until the Playing
                        // broadcast brings real values.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }

                            // Reset the progress indicator to empty and set the
                            // time to 0:00
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Paused: the play button comes back and the time text starts blinking
                        // through blinkTimer, which keeps running until a Playing, Preparing or
                        // Stopped state, or onStop, stops it.
                        case Paused:
                            // Update the play/pause button image
                            updatePlayPauseButtons(false);

                            // Start blinking text
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            // onStop clears the seekBar field, so it is looked up again here
                            // before the reset.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stop blinking text
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            // The title is blanked only when it is set and is not the no-track
                            // text, so a no-track message survives a stop while any song title is
                            // cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change rebinds the rows so that each one can redraw with the new
                    // player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the no-track label. Otherwise the text is
                    // dropped while the service is Stopped and the current label is a real title;
                    // for example, stopped with the label "Song A" and incoming "Song B" gives an
                    // empty title, while a null label or the no-track label lets "Song B" through.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Handles the answers to the LOAD, EXPAND and SAVE intents that startPlaylistLoad,
     * expandPlaylist and savePlaylist send. The new list is read from the manager's static slot,
     * not from the intent, so it is whatever the manager last stored there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED: a saved list came back. It replaces the screen's list, is merged into the
            // service queue when the contents match, is redrawn and is then saved again through
            // the manager.
            if ("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingThis must be worked out before the playlist field is replaced, because
                // isSamePlaylist compares the service queue with the old list. It can only become
                // true when audioService is non-null, so the later setQueue call on it is reached
                // only with a bound service.
                boolean playingThis = false;
                if (audioService != null) {
                    // Check if we're playing this playlist now before we change
                    // it.
                    if (audioService.getPlaylist() == null) {
                        // If the service has no playlist, it takes this
                        // playlist as it is.
                        playingThis = true;
                    } else {
                        // We consider the two playlists to be the same if
                        // they have the same contents.
                        playingThis = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                // Make sure the new list has the same settings as the old list
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // The saved modes overwrite whatever repeat and shuffle settings the loaded file
                // carried, so the user's last choice in the mode controls wins over the stored
                // list.
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist newList = Audio180295_PlaylistManager.getPlaylist();
                // A null result changes nothing: no list swap, no refresh and no save.
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The labelled block lets the content check below abandon the service update
                    // with a break while the list refresh after the block still runs.
                    mergeQueue: {
                        if (audioService != null && newList != null) {
                            Playlist oldQueue = audioService.getPlaylist();
                            if (oldQueue != null) {
                                Playlist.beginComparison();

                                // Make the currently playing item the current
                                // item in the new playlist. If the contents
                                // differ, the service queue is left alone.
                                if (!oldQueue.equals(playlist)) {
                                    // Leaving the block here means the service keeps its own
                                    // queue, because its contents differ from the new list.
                                    if (!oldQueue.isSamePlaylist(newList)) {
                                        break mergeQueue;
                                    }
                                    // The old queue's current index is kept only if the item at
                                    // that index is the track the service reports as current.
                                    // Otherwise the new list is searched by item and then by URL;
                                    // for example, if the playing track sits at index 5 in the new
                                    // list, indexOf returns 5 and that becomes the new current
                                    // index.
                                    int currentTrack = oldQueue.getCurrentIndex();
                                    if (currentTrack == -1 || !AudioItem.sameTrack(oldQueue.getItem(currentTrack), audioService.getCurrentItem())) {
                                        currentTrack = -1;
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            // Try the old way first
                                            currentTrack = newList.indexOf(currentItem);
                                            if (currentTrack == -1) {
                                                // Try using the URI
                                                currentTrack = newList.indexOfUri(currentItem.url);
                                            }
                                        }
                                    }
                                    // isValidIndex rejects -1, so when the playing track is not
                                    // found the new list keeps the current index it was built
                                    // with.
                                    if (newList.isValidIndex(currentTrack)) {
                                        newList.setCurrentIndex(currentTrack);
                                    }
                                }
                                // The service's play state is copied onto the new list, so
                                // saveListPosition, which stores playerState, later records the
                                // service's actual state.
                                newList.playerState = audioService.getState();
                            }

                            // This is reached both when the service had no queue and when the
                            // queue has the same contents, so in both cases the service switches
                            // to the new list object.
                            audioService.setPlaylist(newList);
                            audioService.playerType = 0;
                        }
                    }

                    refreshTrackList();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Only the LOADED path saves here; the EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends with its request.
                    savePlaylist();

                    // playingThis was decided against the old list before the swap; playlist is
                    // now newList, so the service receives the same object it may already hold. It
                    // is true only when audioService was non-null.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // The blink is restarted when the service is paused on this list, because the
                    // rebuild does not go through the receiver's Paused case.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED: no usable saved list exists, so a fresh one is built from the
                // resource arrays through the expand request.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //  Check if we're playing this playlist now before we change it.
                boolean playingThis = false;
                if (audioService != null) {
                    // We're "playing this" if the service has no playlist or the playlist has the same contents
                    if (audioService.getPlaylist() == null) {
                        playingThis = true;
                    } else {
                        playingThis = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                // make sure the refreshed list has the same settings as the old list
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist newList = Audio180295_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeQueue: {
                        if (audioService != null && newList != null) {
                            Playlist oldQueue = audioService.getPlaylist();
                            if (oldQueue != null) {
                                Playlist.beginComparison();

                                // Make the currently playing item the current
                                // item in the new playlist. If the contents
                                // differ, the service queue is left alone.
                                if (!oldQueue.equals(playlist)) {
                                    if (!oldQueue.isSamePlaylist(newList)) {
                                        break mergeQueue;
                                    }
                                    int currentTrack = oldQueue.getCurrentIndex();
                                    if (currentTrack == -1 || !AudioItem.sameTrack(oldQueue.getItem(currentTrack), audioService.getCurrentItem())) {
                                        currentTrack = -1;
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            // Try the old way first
                                            currentTrack = newList.indexOf(currentItem);
                                            if (currentTrack == -1) {
                                                // Try using the URI
                                                currentTrack = newList.indexOfUri(currentItem.url);
                                            }
                                        }
                                    }
                                    if (newList.isValidIndex(currentTrack)) {
                                        newList.setCurrentIndex(currentTrack);
                                    }
                                }
                                newList.playerState = audioService.getState();
                            }

                            audioService.setPlaylist(newList);
                            audioService.playerType = 0;
                        }
                    }

                    refreshTrackList();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra goes through PlaylistStatus.valueOf, which throws for an
                // unknown name. Only ERROR_EXPANDING acts, stopping the spinner so the refresh
                // action does not keep spinning after a failed expand.
                String statusStr = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles each row's cache record with the files on storage and with the player, off the UI
     * thread, and reports through a Boolean result whether any record changed so that
     * onPostExecute can rebind the rows. The owner field must be set before execute;
     * cacheServiceConnection does this.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio180295 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The cache service is read once into a local, so clearing owner.audioCacheService in
            // onStop does not take the reference away from a loop that is already running.
            AudioCacheService audioCacheService = owner.audioCacheService;
            if (owner.playlist != null && audioCacheService != null) {
                // Readable storage decides whether a cached flag can stand; writable storage
                // decides whether queued downloads may start.
                boolean cacheAvailable = NetworkUtils.isStorageReadable();
                boolean autoload = NetworkUtils.isStorageWritable();

                if (owner.audioService != null) {
                    // playingThis tells whether the service queue has this list's contents. When
                    // it does not, AudioItem.empty() is used as the current item, and the
                    // PLAYING/STREAMING reset below fires for every row through the !playingThis
                    // test.
                    boolean playingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // isCancelled is checked before each row, so cancel(true) from onStop ends the
                    // walk at the next row instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            boolean currentTrack = item.isSameTrack(currentItem);

                            // Only rows the cache already knows are checked. A row flagged cached
                            // loses the flag when storage is not readable, the URI is empty or the
                            // local file is gone.
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                boolean cached = cacheItem.cached;
                                if (cached) {
                                    if (!cacheAvailable || audioCacheService == null || uri == null || uri.length() <= 0) {
                                        cached = false;
                                    } else {
                                        File localfile = new File(audioCacheService.getPath(uri));
                                        if (!localfile.exists()) {
                                            cached = false;
                                        }
                                    }
                                    if (!cached) {
                                        changed = true;
                                        audioCacheService.setCached(uri, false);
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED row starts its download once storage is writable,
                                // unless the item is not downloadable or is a live stream.
                                if (autoload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !currentTrack)) {
                                    //  The item is marked as playing but isn't the current track.
                                    changed = true;
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                }
                            }

                            // The current row gets STREAMING, PLAYING or PAUSED from the service's
                            // state. This runs outside the contains check, so setStatus is called
                            // even for a row the cache did not know.
                            if (playingThis && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        //  Playing a stream
                                        changed = true;
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        changed = true;
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    //  Paused and we know which item it is
                                    changed = true;
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player, only the cached flags are checked; play states are
                    // left as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                boolean cached = cacheItem.cached;
                                if (cached) {
                                    if (!cacheAvailable || audioCacheService == null || uri == null || uri.length() <= 0) {
                                        cached = false;
                                    } else {
                                        File localfile = new File(audioCacheService.getPath(uri));
                                        if (!localfile.exists()) {
                                            cached = false;
                                        }
                                    }
                                    if (!cached) {
                                        changed = true;
                                        audioCacheService.setCached(uri, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes its result as an Object, which
            // onPostExecute casts back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or one that found nothing to change, leaves the rows as they are.
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean firstRun = true;

    /**
     * Builds the share text for a track: the title, then artist, album and year in parentheses,
     * joined by ", " and skipping empty ones, then the URL when shouldShareUrl is true. Without a
     * title only the URL is used. For example title "Song", empty artist, album "LP" and year
     * "1999" give "Song (LP, 1999)". The result is passed through the listening_to format string;
     * a null item gives an empty track part.
     */
    private String describeTrack(AudioItem item) {
        String trackinfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                String url = item.url;
                title = "";
                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
            trackinfo = title;
        }
        return getString(R.string.listening_to, trackinfo);
    }

    /**
     * One helper is shared by every instance of the activity and answers shouldShowAds.
     */
    private static MivorioActivity.AdHelper activityHelper = new MivorioActivity.AdHelper();

    private int barColor;
    /**
     * The track info lookup in flight. It is cancelled in onDestroy and when the progress dialog
     * is cancelled, and cleared by each task callback.
     */
    Cancelable trackInfoTask;
    private Toast toast = null;

    /**
     * The last text given to setTrackTitle. It is saved in the bundle, restored in onCreate, and
     * compared with the no-track label by the receivers.
     */
    private String statusText;
    /**
     * These fields hold the content of the track info dialog. Lookup callbacks fill them and
     * onSaveInstanceState stores them, so a dialog reopened after recreation shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The URL of the last live stream whose lookup failed for a reason other than the network. It
     * is volatile, so a write made on another thread is visible to the thread that reads it next.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The views are looked up lazily. onStop clears seekBar and trackTitleView, so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;

    //  Service classes
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * The item whose info is being fetched. It is stored as a parcelable in the bundle, so
     * onCreate can tell that a lookup was running and then loads the list with a max age of zero.
     */
    AudioItem pendingTrackItem;

    //  UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceStartRequested is set before bindService, so onStart and playTrackAt do not bind a
     * second time while the connection is still pending; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * With -1 this id is passed to StationNameResolver when a share has no track text.
     */
    int stationId = -1;
    /**
     * Holds a REQUEST_* code (1, 2 or 3), not a RingtoneManager type, together with the chosen
     * row. Both go back to -1 once a permission path finishes or is declined.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private CacheListener dialogHelper;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Stays null until the options menu is built; until then startProgressWhenReady remembers a
     * spinner request.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu; onCreate sets it for expandable
     * lists.
     */
    private boolean needRefreshAction;
    private boolean pendingPlayOnLoad;
    /**
     * True while the track info dialog is meant to be open. It is saved, and it also makes
     * onCreate load the list with a max age of zero.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;

    /**
     * These flags decide which entries the row context menu offers; the ringtone entry also needs
     * a phone radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareMenuItem = true;

    /**
     * The blink phase flips on each timer tick: starting from false, the first tick hides the
     * time, the next shows it, and so on.
     */
    private boolean blinkOn = false;
    /**
     * The handler is created with the activity on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick alternates the current-time view between visible and invisible; a null view skips
     * the tick without flipping the phase.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The first call creates the adapter with this activity as its listeners; later calls hand the
     * current list to the existing adapter. The scroll position saved under "listIndex" by
     * saveListPosition is then restored.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Set RecyclerView adapter
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180295));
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

            // A pending play waits until both the list and the service exist. It starts the first
            // track when the service is stopped, or when it is paused on a different list, and the
            // flag is cleared only once both were available.
            if (pendingPlayOnLoad) {
                if (playlist != null && audioService != null) {
                    Playlist oldQueue = audioService.getPlaylist();
                    boolean playingThis = playlist.isSamePlaylist(oldQueue);

                    if (audioService.isStopped()) {
                        //  We're fully stopped, so we're starting from scratch
                        playTrackAt(0);
                    } else if (audioService.isPaused()) {
                        // We're paused, so play the first track if we're not paused on this playlist
                        if (!playingThis) {
                            playTrackAt(0);
                        }
                    }

                    pendingPlayOnLoad = false;
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the named preferences, defaulting to OFF. valueOf throws on an
     * unknown stored name, so the fallbacks to the list, the service or OFF apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
     * Same rules as the repeat lookup, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION is -1),
     * together with the list's player state and current index. The data goes to the activity's own
     * preferences, not the named file used for the modes, and commit writes it at once.
     */
    private void saveListPosition() {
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
     * A background of -1 leaves the control bar's color as it was; the icon color is then applied
     * by the one-argument overload.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            barColor = backgroundColor;
            LinearLayout controlBg = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBg != null) {
                controlBg.setBackgroundColor(barColor);
            }
        }
        applyThemeColors(iconColor);
    }

    // A color of -1 means the color comes from the toolbar theme
    private void applyThemeColors(int color) {
        // With -1 the active color comes from the toolbar theme's text color. A theme id of 0
        // means the attribute is not set, and the previous active color stays.
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context primarytext = ThemeUtils.getThemedContext(this, theme);
                activeIconColor = ThemeUtils.getTextColor(primarytext);
            }
        } else {
            activeIconColor = color;
        }
		// Inactive starts equal to active and is replaced by the theme-derived inactive color only
		// when the toolbar theme exists.
		inactiveIconColor = activeIconColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context primarytext = ThemeUtils.getThemedContext(this, theme);
            inactiveIconColor = ThemeUtils.getInactiveColor(primarytext, activeIconColor);
        }

        // Play, pause, previous, next and both time texts take the active color. The shuffle and
        // repeat indicators start inactive, and updateShuffleIndicator and updateRepeatIndicator
        // later recolor them to active when their mode is on.
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }

		text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeIconColor);
        }

        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
			text.setTextColor(activeIconColor);
        }
    }

	// Event name for the analytics
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Category name for the analytics
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity class list comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180295_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The shared helper decides ad visibility for this activity.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, not the REQUEST_*
     * codes.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Requests a fresh build of the list from resources: an expander without tracks goes to the
     * manager's static slot, and the track array resource ids go in the intent. The answer arrives
     * as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and the spinner starts right away.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180295_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key is used by the non-expandable build in onCreate.
        expander.key = "Audio180295/playlist_555936_531164_180295";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedPlaylistMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio180295_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180295_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180295_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180295_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180295_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180295_playlist.json");
        // Asks the manager to save the list once expanded, which is why the EXPANDED handler does
        // not call savePlaylist.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        boolean writeSettings = true;
        // Before API 23 there is no runtime check for writing system settings, so the answer stays
        // true.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * Without a TelephonyManager the device is treated as able to call; PHONE_TYPE_NONE gives
     * false. The result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        boolean cancall = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            cancall = true;
        } else {
            int phonetype = tm.getPhoneType();
            cancall = !(phonetype == TelephonyManager.PHONE_TYPE_NONE);
        }
        return cancall;
    }

    /**
     * When the refresh item exists its action view becomes the progress layout; before the menu is
     * built the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag too stops a spinner requested before the menu existed from starting later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the bar and time from the service, then reposts itself after 1000 ms while the
     * service is playing, so the loop ends on its own once playback stops. A position of -1 shows
     * "0:00".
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

    /**
     * Looks up the bar again on every call. It enables the bar only when the service plays this
     * list and reads duration and position only once the player is prepared, since an unprepared
     * player would give values out of range; otherwise the bar shows 0. The change listener is
     * reinstalled each call, and the buttons follow the service state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                int position = -1;
                seekBar.setEnabled(true);
                //  Is the player prepared?  If not, we'll get a value out of range
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrackAt clears trackTitleView, so this check makes the next update take
                    // the title from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this list;
                        // the time text follows the drag whenever the service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looked up on first use, so calls made before the layout has the view do nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Looked up on first use; the blink timer and the receivers reach the same view through this
     * field.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so the title still survives
        // recreation through the bundle.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The list goes through the manager's static slot before the SAVE intent is sent; the
     * PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.action.SAVE", null, this, Audio180295_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180295_playlist.json");
        Audio180295_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingPlaylist() {
        // Compares contents through isSamePlaylist rather than identity, so an equal copy in the
        // service counts as this list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the current index even when no item is found, then gives the service this list and a
     * PLAY intent with TRACK_INDEX. Clearing trackTitleView makes the next updateSeekBar fetch the
     * new title. When not yet bound, the same intent is used to bind and updateSeekBar runs from
     * onServiceConnected instead.
     */
    private void playTrackAt(int position) {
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

                AudioService service = audioService;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing is forced false unless the service plays this list, so this screen shows the
        // pause button only for its own playback.
        playing &= isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time: the play button is removed from
            // layout while the pause button shows, and the other way round.
            if (playing) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * True when the URL is non-null and differs from the last failing one; for example, with
     * lastBadHtml "u1", the URL "u1" gives false and "u2" gives true.
     */
    private boolean isNewBadHtml(String url) {
        boolean newHtml = false;
        newHtml = url != null && !url.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * On connect, the service is taken from the binder, the bar and blink are synced, and the
     * queues are reconciled: an empty service queue receives this list, a queue with the same
     * contents replaces this list, and a different queue is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // The receiver only blinks on a Paused broadcast, so a service already paused when the
            // connection arrives starts the blink here.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldQueue = audioService.getPlaylist();
                if (oldQueue == null || oldQueue.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else {
                    if (playlist.isSamePlaylist(oldQueue)) {
                        // Adopting the service's object means later index moves and mode changes
                        // act on the one list that both the screen and the service use.
                        playlist = oldQueue;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldQueue);
                        }
                    }
                }

				if (pendingPlayOnLoad) {
					playTrackAt(0);
					pendingPlayOnLoad = false;
				}
			}

            updateShuffleIndicator(getSavedPlaylistMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * After connecting, the cache service is asked to queue a save of its data file, and a new
     * CacheSyncTask runs; onStop cancels it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueSave("Audio180295_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio180295.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
			// A disconnect also drops dialogHelper.
			dialogHelper = null;
        }
    };

    /**
     * Builds the screen: the control bar from the ViewStub, listeners on the buttons, the list,
     * state restored from the bundle, then the choice of where the list comes from, followed by
     * the volume stream, the banner and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180295_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than one
            // assigned by the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // if the stub failed to inflate
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track info lookup was running at save time, which makes the list
		// load below use a max age of zero.
		boolean refreshing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                refreshing = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlayOnLoad = false;

        // When the manager is not already busy, expandable lists are requested through LOAD and
        // others are built from the arrays and shown at once. While it is busy only the flags and
        // spinner are restored, and the list arrives by broadcast once onStart has registered the
        // receiver.
        if (!Audio180295_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio180295_track_types, R.array.Audio180295_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms; a
                // recreation with the info dialog shown or a lookup pending passes 0.
                startPlaylistLoad(!showingTrackInfo && !refreshing ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180295/playlist_555936_531164_180295";
                expander = expander.withTracks(this,
                        R.array.Audio180295_track_files,
                        R.array.Audio180295_track_titles,
                        R.array.Audio180295_track_descriptions,
                        R.array.Audio180295_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedPlaylistMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

				refreshTrackList();
            }
        } else {
            // After recreation the flags come from the bundle; on a first start they are worked
            // out from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180295_track_types, R.array.Audio180295_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio180295_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The keys mirror the ones onCreate reads. The dialog's scroll offset is saved only while the
     * dialog is showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we need to keep the variables stored in here
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved each time the screen leaves the foreground, so
        // refreshTrackList can restore it later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START intent only when it is neither bound nor already
        // requested.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created only when the field is null; onStop unregisters them and clears
        // the fields, so each start registers a fresh set.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the bar with whatever service is already connected; on a first start the
        // connection callback does this later.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is still saving or expanding.
        if (playlistExpandable) {
            if (!Audio180295_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) lets the row loop stop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            serviceStartRequested = false;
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

        // Cached views are dropped so they are found again after a restart, and the time text is
        // left visible with the blink stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists only: a list expanded while the screen was away is expanded again,
        // and a saved one is reloaded with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio180295_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // We finished expanding the playlist while we weren't active
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Sends LOAD with the file name and max age; the manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.action.LOAD", null, this, Audio180295_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180295_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled so its callbacks do nothing after this activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen: if writing is now allowed and a request is pending,
        // the flow moves on to the storage permission; otherwise the pending values are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1) {
                    if (pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the REQUEST_* value that setRingtoneWithPermission passed, and it is
        // mapped back to a RingtoneManager type here. The pending values are cleared after any
        // result, including a denial or a code handled by the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE_FILE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_FILE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_FILE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These codes double as the ringtone kind: the context menu groups 1, 2 and 3 pass them on,
     * and they return as permission request codes.
     */
    private static final int REQUEST_RINGTONE_FILE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_FILE_PERMISSION = 2;
    private static final int REQUEST_ALARM_FILE_PERMISSION = 3;


    /**
     * Records the pending request. If storage access is already granted, the REQUEST_* code is
     * turned into a RingtoneManager type and applied at once. Otherwise a rationale dialog or a
     * direct request follows, with the code as the request code so the result handler can recover
     * the kind.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        boolean needPermission = PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A rationale is considered only when the permission is still missing.
        boolean needRationale = needPermission && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!needPermission) {
            switch (ringtoneType) {
                case REQUEST_RINGTONE_FILE_PERMISSION:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_FILE_PERMISSION:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_FILE_PERMISSION:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so the pending values go back to -1.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            if (needRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed.
                                ActivityCompat.requestPermissions(Audio180295.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    /**
     * Needs mounted external storage, a list and a valid row. Live streams are refused, and so is
     * the ringtone type on a device without a phone radio. Otherwise SetRingtoneService receives
     * the item, the list folder and the type.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the request, then asks before opening the system write-settings screen for this
     * package; the answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by BUTTON_POSITIVE or BUTTON_NEGATIVE;
     * dismissing the dialog any other way calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is either pinned to the action bar with its icon or removed.
        if (showShareMenuItem) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only when needRefreshAction is set; keeping its MenuItem lets a
        // spinner requested before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.createOptionsMenu(inflater, menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The shuffle entries leave handled false, so these menu items also reach the superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries do nothing until a list exists.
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

            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingPlaylist(), audioService, layoutManager);
                handled = true;
                break;

            // When the service is prepared, the text is its now-playing title plus the URL when
            // the item allows sharing; otherwise it describes this list's current item; an empty
            // result falls back to the station name.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.shouldShareUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += trackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNameResolver.resolve(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            // The position is saved before the list is rebuilt, so refreshTrackList can return to
            // it when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio180295_activity_title);
                AnalyticsHelper.logLabeledEvent(getActivityType(), "Refresh", "Audio180295");
                AnalyticsHelper.trackGoogleEvent(getActivityType(), "Refresh", null);
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The group id carries the action (6 track info, 1 to 3 ringtone kinds, 4 share) and the item
     * id carries the row, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
				// A row with an item gets its title and a track info entry; a null item gets only
				// the generic header.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry also requires a phone radio, matching the check in
                // setTrackAsRingtone.
                if (hasPhoneRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
							boolean usingStream = trackItem.type.isLiveStream();

                            // onPrepareDialog reads pendingTrackItem to start the lookup, so it
                            // must be set before showDialog.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads with the final argument true, matching AUTOPLAY true in the intent
                // used when the cache service is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio180295_activity_title);
                            AnalyticsHelper.logLabeledEvent(getActivityType(), "Play", "Audio180295");
                        }
                    }
                    break;

                // Same as the previous group, but with false in place of true.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.url);
                            }
                        }
                    }
                    break;

                // This group and the next both play the chosen row.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getString(R.string.Audio180295_activity_title);
                    AnalyticsHelper.logLabeledEvent(getActivityType(), "Play", "Audio180295");
                    break;

                case 15:
                    playTrackAt(position);
                    getEventName();
                    getString(R.string.Audio180295_activity_title);
                    AnalyticsHelper.logLabeledEvent(getActivityType(), "Play", "Audio180295");
                    break;

                // Pauses only when the service plays this list and the row is its current item.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 0;
                                audioService.setShouldResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Stops under the same conditions as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 0;
                                audioService.setShouldResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Resets the stored progress of the row to 0; for the current row of this list
                // playing in the service it also seeks to 0. The rows are rebound only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Writing system settings is checked first; only then does the storage permission
                // step run.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE_FILE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_FILE_PERMISSION, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION_FILE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_FILE_PERMISSION, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM_FILE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_FILE_PERMISSION, position);
                        }
                    }
                    break;

                // Shares the row's description, with the station name when the text is empty, or
                // shows a toast when the row or list is missing.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String title = describeTrack(trackItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, StationNameResolver.resolve(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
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

                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above consumes the event.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getString(R.string.Audio180295_activity_title);
            AnalyticsHelper.logLabeledEvent(getActivityType(), "Play", "Audio180295");
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The inflated info
     * view is kept in trackInfoView for onPrepareDialog and for saving the scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Both closing paths clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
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
                break;
        }
        return dialog;
    }

    /**
     * The info dialog fills each section and hides its heading, rule and text when the value is
     * empty. The progress dialog starts a lookup each time it is shown, chosen by the kind of
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view;
                    View heading;
                    View line;

                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream-status and description sections all follow
                    // this pattern: a non-empty value shows heading, rule and text, and an empty
                    // or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(TextView.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(TextView.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(TextView.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(TextView.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(TextView.VISIBLE);

                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after layout, when the content
                                // height is known.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(TextView.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The item is captured as final so the callbacks below can use it after
                // pendingTrackItem is cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is looked up only when its URL is not the last one that
                        // failed. Asking again for the same failing URL shows empty info at once,
                        // without a request.
                        if (isNewBadHtml(item.url)) {
                            pendingTrackItem = item;
                            RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
                                @Override
                                public void onTrackInfoLoaded(final TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(final String url, final int code) {
                                    // A non-network failure records the URL and shows empty info.
                                    // A network failure leaves lastBadHtml unchanged, so a retry
                                    // still sends a request, and shows a toast instead.
                                    if (code != RemoteTrackInfoTask2.ERROR_NETWORK) {
                                        lastBadHtml = url;
                                        showTrackInfo(item, TrackMetadata2.empty());
                                        return;
                                    }
                                    // The server could not be reached: no dialog, a toast.
                                    final String error = getString(R.string.error_could_not_get_track_info, url);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                    AnalyticsHelper.trackGoogleEvent(getActivityType(), "Show Track Info", "Error (" + error + ")");
                                }
                            };
                            RemoteTrackInfoTask2 remoteTask = new RemoteTrackInfoTask2(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(final TrackMetadata metadata) {
                                // The task state is cleared on the callback's thread, then the
                                // dialog work is posted to the UI thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            final String sep = System.getProperty("line.separator");
                                            if (metadata == null) {
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                            } else {
                                                if (metadata.title != null && metadata.title.length() > 0) {
                                                    trackInfoTitle = item.title + sep + sep + metadata.title;
                                                } else {
                                                    trackInfoTitle = item.title;
                                                }
                                                StringBuilder builder = new StringBuilder();
                                                // The bitrate is divided by 1000 with integer
                                                // division, so 128000 becomes 128.
                                                builder.append(getString(R.string.metadata_bitrate, metadata.bitrate / 1000));
                                                builder.append(sep);
                                                builder.append(getString(R.string.metadata_mode, (metadata.stereo) ? getString(R.string.metadata_stereo) : getString(R.string.metadata_mono)));
                                                builder.append(sep);
                                                builder.append(getString(R.string.metadata_samplerate, metadata.sampleRate));
                                                builder.append(sep);
                                                builder.append(getString(R.string.metadata_version, metadata.version));
                                                builder.append(sep);
                                                builder.append(getString(R.string.metadata_layer, metadata.layer));
                                                builder.append(sep);
                                                builder.append(getString(R.string.metadata_duration, metadata.duration));
                                                builder.append(sep);
                                                builder.append(getString(R.string.metadata_size, metadata.size));
                                                trackInfoShoutcast = builder.toString();
                                            }
                                            // The tags show beside the header fields.
                                            trackInfoArtist = metadata != null ? metadata.artist : "";
                                            trackInfoAlbum = metadata != null ? metadata.album : "";
                                            trackInfoYear = metadata != null ? metadata.year : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String filename = item.url;
                                // A non-empty list folder is prefixed to the asset path, so folder
                                // "audio" and URL "a.mp3" open "audio/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = null;
                                afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task state is cleared and a
                                // toast names the URL.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), getString(R.string.error_could_not_get_track_info, item.url), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // A dialog shown without a pending item only reports the error.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.error_could_not_get_track_info_unknown, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    AnalyticsHelper.trackGoogleEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the task state, then builds the dialog on the UI thread from stream status data.
     * Artist, album and year are always cleared because stream status has none of them.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String sep = System.getProperty("line.separator");
                    // The == test matches the shared empty instance, which the callers pass for
                    // failed or skipped lookups.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero online value counts as online.
                        builder.append((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        builder.append(sep);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // After a failed lookup lastBadHtml holds this URL, so isNewBadHtml is false
                    // and the event is labelled invalid.
                    if (isNewBadHtml(item.url)) {
                        AnalyticsHelper.trackGoogleEvent(getActivityType(), "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }


    /**
     * Dialog ids passed to showDialog, removeDialog and the dialog callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public void onClick(View view) {
        // Control-specific handlers
        if (view != null) {
            int id = view.getId();
            // Play gives the service this list and its current index, or 0 without a list, and
            // sends the PLAY intent with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio180295_activity_title);
                    AnalyticsHelper.logLabeledEvent(getActivityType(), "Play", "Audio180295");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only this
                // list's current index moves and the rows are rebound, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
                // mode and announces the change.
                Playlist.ShuffleMode mode = getSavedPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; for
                // example, from ONE_TRACK one tap gives ALL_TRACKS.
                switch (getSavedRepeatMode()) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queuing; null or empty
     * text shows nothing.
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

    /**
     * Shuffles this list when turning shuffle on, gives the mode to the service queue, and
     * reshuffles the queue only when its order differs from this list. The mode is saved under
     * PLAYLIST_MODE, and a toast appears when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffle mode is set on both the playlist and the service queue.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceQueue = null;
        if (audioService != null) {
            serviceQueue = audioService.getPlaylist();
        }
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = mode;
            // Only reshuffle the queue if it's not the current playlist, which
            // was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceQueue.hasSameOrder(playlist) : true)) {
                serviceQueue.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolors the current drawable to active; any other mode resets the drawable
        // and uses the inactive color.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this list without touching queue order, saves it under
     * REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle mode, changing repeat mode doesn't change the queue.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the same icon as OFF but in the
        // active color, so color alone tells the two apart.
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus check the entry matching the saved modes each time the
        // menu is prepared.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedPlaylistMode();
                MenuItem checkedItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

}
