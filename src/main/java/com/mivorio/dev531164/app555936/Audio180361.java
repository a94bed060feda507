/*
 * Runs a single playlist screen that lists tracks, drives a bound AudioService through play,
 * pause, stop, next and previous intents, and mirrors the player in a control bar with a seek bar,
 * time labels and shuffle and repeat indicators. The playlist is either built at once from
 * resource arrays or loaded and expanded in the background by Audio180361_PlaylistManager, whose
 * broadcasts swap in the new list and hand it to the service. A bound AudioCacheService tracks
 * downloaded copies, and CacheSyncTask reconciles them row by row. Bindings and receivers are
 * acquired in onStart and released in onStop, and shuffle and repeat choices persist in shared
 * preferences.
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

public class Audio180361 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean debugEnabled = true;
    /**
     * playlistFilename names the file the playlist manager loads from and saves to. cacheFilename
     * is handed to the cache service's queueSave once that service binds.
     */
    private static final String playlistFilename = "Audio180361_playlist.json", cacheFilename = "Audio180361_cache.dat";
    /**
     * playlistId is the expander key for this playlist, set both when onCreate builds the list
     * directly and when expandPlaylist asks the manager to rebuild it.
     */
    private static final String playlistId = "Audio180361/playlist_555936_531164_180361";

    /**
     * Receives playback broadcasts from AudioService; it is registered in onStart and unregistered
     * in onStop. Every action is ignored unless the service currently holds this screen's
     * playlist, so playback of another playlist never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException when the STATE extra is missing or
                    // is not the name of a PlaybackState constant, so the sender must always
                    // supply a valid name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                    switch (newState) {
                        // Playing refreshes duration and position, shows the pause button and
                        // stops the pause blinker. The time label is made visible again because
                        // the blinker may have stopped while the label was hidden.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused leaves the position on screen and starts the blinker, which
                        // flashes the current time label until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        // Preparing means a new track is loading. The title comes from the
                        // service's now-playing text, and the position is reset to 0:00 before any
                        // POSITION_CHANGED broadcast arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // onStop nulls seekBar, so a Stopped broadcast that arrives before
                        // updateSeekBar has run again looks the view up here before resetting it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it holds something other than the
                            // no-track text, so a screen already showing that placeholder keeps it
                            // after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows show per-track playing state, so every state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar's max is set from getDuration in updateSeekBar, and this
                        // position comes from the same service, so progress and max share one
                        // scale; TimeFormatter turns the same value into the current time label.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // A missing or empty now-playing text falls back to the no-track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        // A non-empty text that arrives while the service is stopped is blanked
                        // when the title currently holds something other than the no-track text,
                        // so the title stays empty after a stop, in step with the Stopped case
                        // above.
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title text; a broadcast without a message
                    // leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions so they are received
     * while the screen is started; both branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from Audio180361_PlaylistManager to LOAD, EXPAND and SAVE requests. A loaded
     * or expanded list replaces the local playlist, takes the saved shuffle and repeat modes, is
     * reconciled with the service's copy and redrawn. A failed load falls back to expanding the
     * playlist from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // changedToExpandedPlaylist is computed against the old local playlist before it
                // is replaced. It is true when the service is bound and holds either no playlist
                // or this same playlist, and only then is the new list pushed into the service
                // below.
                boolean changedToExpandedPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changedToExpandedPlaylist = false;
                }

                // Restore the repeat and shuffle modes for the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Playlist manager has finished expanding (or loading) the playlist
                // Copy the expanded playlist to local playlist
                Playlist expandedPlaylist = Audio180361_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithServicePlaylist copies the service's current track index and player
                    // state into the new list, so the highlighted row matches what is playing.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    // The indicators are refreshed from preferences, which hold the same modes
                    // just copied onto the list.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the expanded playlist
                    savePlaylist();

                    if (changedToExpandedPlaylist) {
                        // Expanded playlist can now be used by audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The seek bar is refreshed after the swap because isPlayingThisPlaylist now
                    // compares against the new local list.
                    updateSeekBar();

                    // If the service was paused on this playlist before the list arrived, the
                    // blinker starts again so the paused time keeps flashing.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays; expandPlaylist starts the refresh spinner, which the EXPANDED or ERROR
                // branch stops.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded branch without the save, since expandPlaylist already
                // asks the manager to save after expanding. The refresh spinner is stopped whether
                // or not a list came back.
                boolean changedToExpandedPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changedToExpandedPlaylist = false;
                }

                // Restore the repeat and shuffle modes for the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Playlist manager has finished expanding (or loading) the playlist
                // Copy the expanded playlist to local playlist
                Playlist expandedPlaylist = Audio180361_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (changedToExpandedPlaylist) {
                        // Expanded playlist can now be used by audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, ending the spinner started by expandPlaylist;
                // other statuses are ignored. valueOf throws if the status name is not a
                // PlaylistStatus constant.
                String statusStr = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * This background pass reconciles the cache records with the playlist and the player. It drops
     * the saved flag for files no longer on storage, starts queued downloads when storage is writable, and marks
     * each cached track as playing, streaming, paused or stopped. It returns true when any record
     * changed, so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on a background thread while the fields it reads are replaced on the main thread.
         * Each loop checks isCancelled, so the cancel(true) issued in onStop ends the pass between
         * tracks.
         */
        protected final Object doInBackground(Object[] objs) {

            boolean cacheChanged = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                // With the audio service bound, each row is also matched against the player's
                // current item; without it only the saved-file check in the else branch runs.
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, nowPlayingItem is AudioItem.empty(), and
                    // every player-related update below also requires playingThisPlaylist.
                    AudioItem nowPlayingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String remoteFilename = item.url;
                            boolean isNowPlayingItem = item.isSameTrack(nowPlayingItem);
                            if (audioCacheService.contains(remoteFilename)) {
                                CacheItem cacheItem = audioCacheService.getItem(remoteFilename);
                                // A record marked cached keeps its flag only when storage is
                                // readable and the file at getPath exists. Example: with storage
                                // unreadable, storageAvailable is false and every cached record in
                                // the playlist loses its flag in one pass.
                                if (cacheItem.cached) {
                                    // The file is saved in storage
                                    boolean found = storageAvailable;
                                    if (found && audioCacheService != null) {
                                        String filename = remoteFilename;
                                        if (filename != null && filename.length() > 0) {
                                            if (!new File(audioCacheService.getPath(remoteFilename)).exists()) {
                                                found = false;
                                            }
                                        }
                                        else found = false;
                                    }
                                    if (!found) {
                                        // The file is missing from storage (or storage is unavailable)
                                        audioCacheService.setCached(remoteFilename, false);
                                        cacheChanged = true;
                                    }
                                }
                                // The state comes from the same record fetched above, read after
                                // any change to its cached flag.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when storage is writable, and only for downloadable
                                // items that are not live streams. The two false flags match the
                                // context menu's download-without-playing action.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    // Download requests are made only here and in the context
                                    // menu, both with the same downloadable and not-live test.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the player's current one on this playlist is reset to
                                    // STOPPED, so at most this pass's current track stays marked
                                    // active.
                                    if (!playingThisPlaylist || !isNowPlayingItem) {
                                        // Cached item is playing but it's not the selected item and
                                        // it's not the selected playlist
                                        audioCacheService.setStatus(remoteFilename, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current track's record then mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused. These writes mark the
                            // cache as changed on every pass, even when the state already matched,
                            // so the list is redrawn whenever that track is playing or paused.
                            if (playingThisPlaylist && isNowPlayingItem) {
                                if (audioService.isPlaying()) {
                                    // Set playing or streaming
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(remoteFilename, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else {
                                        audioCacheService.setStatus(remoteFilename, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    // Set paused
                                    audioCacheService.setStatus(remoteFilename, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same saved-file check as the branch above, used while the audio service is
                    // not yet bound.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String remoteFilename = item.url;
                            if (audioCacheService.contains(remoteFilename)) {
                                CacheItem cacheItem = audioCacheService.getItem(remoteFilename);
                                if (cacheItem.cached) {
                                    // The file is saved in storage
                                    boolean found = storageAvailable;
                                    if (found && audioCacheService != null) {
                                        String filename = remoteFilename;
                                        if (filename != null && filename.length() > 0) {
                                            if (!new File(audioCacheService.getPath(remoteFilename)).exists()) {
                                                found = false;
                                            }
                                        }
                                        else found = false;
                                    }
                                    if (!found) {
                                        // The file is missing from storage (or storage is unavailable)
                                        audioCacheService.setCached(remoteFilename, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }
            // The flag is boxed for onPostExecute, which runs on the main thread.
            return new Boolean(cacheChanged);
        }

        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass changed a record and was not cancelled, so a task
         * cancelled in onStop does not touch the views.
         */
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            if (!isCancelled()) {
                if (cacheChanged) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * One helper for all instances; shouldShowAds asks it whether ads are enabled for this screen.
     */
    private static AdHelper adHelper = new AdHelper();
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Builds share text for one track. With a title it appends whichever of album, artist and year
     * are non-empty in parentheses, then the URL when shouldShareUrl allows; without a title it
     * uses the URL alone. Example: title Song, no album, artist Band and year 1999 give Song
     * (Band, 1999). The description is always wrapped in the listening_to string, including when
     * it is empty or the item is null.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                trackDescription = s;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (album != null && album.length() > 0) hasAlbum = true;
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (year != null && year.length() > 0) hasYear = true;

                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) trackDescription += ", " + artist;
                        if (hasYear) trackDescription += ", " + year;
                    } else if (hasArtist) {
                        trackDescription += artist;
                        if (hasYear) trackDescription += ", " + year;
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                if (item.shouldShareUrl()) {
                    if (trackDescription.length() > 0) trackDescription += " ";
                    trackDescription += item.url;
                }
            } else {
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    trackDescription = item.url;
                }
                else {
                    trackDescription = "";
                }
            }
        }
        String message = getString(R.string.listening_to, trackDescription);
        return message;
    }
    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
     * max-age extra. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.action.LOAD",
                null, this, Audio180361_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * SHUFFLE is drawn in primaryColor and only recolors the current drawable; SEQUENTIAL and any
     * other mode reset the icon and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies a shuffle mode to the local list and to the service's list, then stores it under
     * PLAYLIST_MODE, where getShuffleMode reads it. SHUFFLE reorders the local list, and the
     * service list is reshuffled only when its order differs from the local one, so when both are
     * the same object it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || serviceList.hasSameOrder(playlist) == false)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so the new mode is stored before the toast appears and
        // before any later getShuffleMode call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }
    /**
     * ONE_TRACK and ALL_TRACKS use their own icons in primaryColor; OFF and any other mode use the
     * plain repeat icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    // Fall through
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * The mode goes to the service, the local list, the indicator and preferences under
     * REPEAT_MODE, in that order. A null or empty message skips the toast, which is how the
     * options menu calls it.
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
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by back press or outside tap.
     */
    private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The ringtone request carried across the permission and settings round trips; -1 in either
     * field means none is pending. The type is 1, 2 or 3 for ringtone, notification and alarm, the
     * same numbers as the context menu group ids.
     */
    private int pendingRingtoneType = -1, pendingTrackIndex = -1;

    private boolean isWifiOnlyDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API level M, writing system settings needs no runtime grant, so the result stays true
     * there.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    /**
     * Records the request, then makes sure external storage may be written. The ringtone type
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * to set from the code alone. When the permission is already granted the sound is set at once
     * and the pending request cleared.
     */
    private void requestWriteStorage(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why we need storage permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRingtoneType, 1 to 3, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio180361.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through
                                    default:
                                        // Permission canceled
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, can request directly
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else {
            // Have permission, setting the ringtone directly
            switch (ringtoneType) {
                // Maps the 1, 2, 3 types to RingtoneManager constants; any other value sets
                // nothing but still clears the pending request.
                case 1:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Used when system settings cannot be written yet: records the request, explains the need, and
     * on OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles on return.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Show dialog explaining why we need settings permission
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                // Permission canceled
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request code 50 is the return from the write-settings screen. When the grant was given and a
     * request is still pending, the flow continues into requestWriteStorage; otherwise the pending
     * request is dropped. Every code still reaches the base class.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the write settings screen
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestWriteStorage(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestWriteStorage. The pending
     * request is cleared after every result, granted or not, including codes handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as on an interrupted request, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other permission
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Names the sound type for error messages. Only the three RingtoneManager types are accepted;
     * any other value throws IllegalArgumentException.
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
    /**
     * Checks that external storage is mounted, that a playlist exists, that the index is valid and
     * that the track is not a live stream, then hands the item, the playlist folder and the type
     * to SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't use live stream as ringtone
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        // The ringtone type goes ahead only when isWifiOnlyDevice returns true;
                        // notification and alarm sounds skip this check.
                        if (!isWifiOnlyDevice() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * primaryColor and secondaryColor keep their initial value until applyThemeColor runs at the
     * end of onCreate.
     */
    private int backgroundColor, primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
    /**
     * A backgroundColor of -1 leaves the control bar background unchanged; the theme color is
     * applied either way.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.backgroundColor);
        }
        applyThemeColor(themeColor);
    }

    /**
     * A themeColor of -1 takes the text color of the toolbar theme, and secondaryColor becomes
     * that theme's inactive variant of primaryColor. Controls and time labels get primaryColor;
     * both indicators start in secondaryColor until their update methods recolor the active mode.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int contentThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (contentThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, contentThemeId));
            }
        }
        else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int contentThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (contentThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, contentThemeId), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * These flags decide which context menu entries are added and are checked again when an entry
     * is picked; as initialised, only share is on.
     */
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Builds a row's context menu. Each group id is the action read back in onContextItemSelected,
     * and the item id carries the track index. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Menu item for showing info about the track
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isWifiOnlyDevice to return true, the same test
            // setRingtoneFor applies.
            if (ringtoneEnabled && isWifiOnlyDevice()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A row tap plays that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            analyticsEventName();
            getString(R.string.Audio180361_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180361");
        }
    }

    /**
     * The list the adapter shows. It is replaced in onCreate, by playlist manager replies and in
     * onServiceConnected, where it can become the very object the service holds.
     */
    private Playlist playlist = null;

    /**
     * Passed to StationNameResolver as the share fallback when no track text is available; no code
     * here changes it.
     */
    private int stationId = -1;

    /**
     * Mirrors the title label; set only through setTrackTitle, saved across recreation and
     * compared with the no-track string by the playback receiver.
     */
    private String statusText;
    
    /**
     * The manager saves whatever setCurrentPlaylist holds, so the current playlist is registered
     * before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.action.SAVE",
                null, this, Audio180361_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio180361_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then scrolls to
     * the row savePlaybackPosition stored. With autoPlayPending set and the service bound, the
     * first track plays only when the service is stopped or paused on another playlist; the flag
     * is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this,
                        playlist, R.layout.audio_list_row_audio180361));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore list position
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean autoPlay = false;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    // Service is stopped, allowed to auto play
                    autoPlay = true;
                }
                else
                if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        // Service is paused on different playlist, allow to auto play
                        autoPlay = true;
                    }
                }
                if (autoPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * Rebuilds the playlist from the resource arrays in the background. An empty expander playlist
     * carrying the key, modes and class name is registered with the manager first, then the EXPAND
     * intent passes the four resource ids and asks for a save when done. The spinner started here
     * is stopped by the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio180361_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = playlistId;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        //noinspection UnnecessaryLocalVariable
        Playlist expandedPlaylist = expander.build();

        Audio180361_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180361_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180361_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180361_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180361_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Brings the given playlist in line with the playlist held by the audio service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginComparison();
                // Compares with the playlist field, which both callers have already set to
                // newPlaylist. If the service's list equals it, only the player state is copied;
                // if the service holds a different playlist altogether, the method returns and the
                // service keeps its own list.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if it points at the item the service
                    // reports as current; otherwise the track is searched in the new list, first
                    // by item and then by URL. Example: if the service index is 4 but row 4 no
                    // longer holds the current item, and indexOf finds it at 2, row 2 becomes
                    // current.
                    int serviceTrackIndex = serviceList.getCurrentIndex();
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.sameTrack(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        // Returned track index does not point to current track
                        // Try to find the current track
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceCurrentItem);
                            // Item object comparison failed, try basic item comparison
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceCurrentItem.url);
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index of -1, from a missing item or a failed search, leaves the new
                    // list's current index untouched.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The player state is copied only when the service holds a list, but the new list
                // is handed to the service also when it held none.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * serviceBinding marks a bind request in flight so onStart does not bind twice; both flags are
     * reset in onStop.
     */
    private boolean serviceBound = false, serviceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stores the first fully visible list row, the player state and the current track index in the
     * activity's own preferences, where refreshPlaylistView reads listIndex back. When no row is
     * fully visible, findFirstCompletelyVisibleItemPosition returns -1 and row 0 is stored.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) firstPos = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys, separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default when nothing was saved. valueOf never
     * returns null, so the fallbacks below run only when getPrefs returns null; a stored name that
     * is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * pendingTrackItem is the track whose info is being fetched and trackInfoTask the running
     * fetch. Both are cleared when results arrive or the progress dialog is cancelled, and
     * pendingTrackItem is saved across recreation.
     */
    AudioItem pendingTrackItem;
    Cancelable trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back empty; volatile so a write made on
     * another thread is seen here. isNewTrackInfo compares against it to skip a refetch.
     */
    volatile String lastBadTrackHtml;
    /**
     * Fills the track info fields from stream metadata and shows dialog 2, posted through the
     * handler to the main thread. The song title, when present, follows the track title after a
     * blank line, for example Radio and Tune give Radio, two line separators, then Tune. Artist,
     * album and year are cleared for streams.
     */
    private void showTrackInfo(final AudioItem track, final TrackMetadata2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        Runnable r = null;
        if (handler != null) {
            r = new Runnable() {
                public void run() {
                    // Remove dialog to prevent it from popping up again when activity is recreated
                    Audio180361.this.removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // The == test matches only the exact object TrackMetadata2.empty() returns,
                    // which is what onError and the cached path pass in.
                    if (info == null || info == TrackMetadata2.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        // An online value of 0 shows offline, and any other value shows online.
                        // Each following line is one formatted resource string.
                        trackInfoShoutcast =
                                (info.online != 0 ?
                                        getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // Start scrolling description at top
                    trackInfoScrollY = 0;

                    // showingTrackInfo tells onPrepareDialog to fill the views and is saved across
                    // recreation; the dialog's OK and cancel handlers reset it.
                    showingTrackInfo = true;
                    showDialog(2);

                    // Track this event
                    if (Audio180361.this.isNewTrackInfo(track.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            };
            handler.post(r);
        }
    }

    /**
     * False for a null URL and for the URL last recorded as returning no metadata.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null && !url.equals(lastBadTrackHtml));
    }

    /**
     * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the fetch and removes itself. Other
     * ids go to the base class.
     */
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;

        switch (id) {

            // Track info
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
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
            }

            // Getting track info
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task and clean up
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * The group id selects the action and the item id carries the track index. An index of -1 or
     * an unknown group goes to the base class; groups 1 to 4 and 6 come from
     * onCreateItemContextMenu.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                // Show track info
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The fetch starts in onPrepareDialog for dialog 3, which reads
                            // pendingTrackItem, so it must be set before showDialog.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Set as ringtone
                case 1:
                    // Each sound action checks its flag again, then goes through the
                    // write-settings screen first when needed and storage permission after; the
                    // number passed is the ringtone type 1 to 3.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(1, selectedIndex);
                        }
                        else {
                            requestWriteSettings(1, selectedIndex);
                        }
                    }
                    break;
                // Set as notification sound
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(2, selectedIndex);
                        }
                        else {
                            requestWriteSettings(2, selectedIndex);
                        }
                    }
                    break;
                // Set as alarm sound
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(3, selectedIndex);
                        }
                        else {
                            requestWriteSettings(3, selectedIndex);
                        }
                    }
                    break;
                // Share
                case 4: {
                    // Share describes the selected row with describeTrack, falling back to the
                    // station name when the text is empty, and sends it as plain text through
                    // ACTION_SEND.
                    if (shareEnabled) {
                        String shareText = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNameResolver.resolve(Audio180361.this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast toast = Toast.makeText(Audio180361.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Display the share chooser
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Play
                case 14:
                    // Groups 14 and 15 both play the chosen row, the same as a row tap.
                    playTrack(selectedIndex);
                    analyticsEventName();
                    getString(R.string.Audio180361_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180361");
                    break;
                case 15:
                    playTrack(selectedIndex);
                    analyticsEventName();
                    getString(R.string.Audio180361_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180361");
                    break;
                // Pause
                case 16: {
                    // Pause acts only when the chosen row is the current track of the playlist the
                    // service holds; it also turns off resume before sending the pause intent.
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(selectedIndex);
                        if (playingThisPlaylist && playingThisTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Stop
                case 17: {
                    // Stop follows the same rule as pause: only the current track of this
                    // playlist, with resume turned off first.
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(selectedIndex);
                        if (playingThisPlaylist && playingThisTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Go to beginning
                case 18: {
                    // For the playing track this seeks to 0 and resets its cached progress; for
                    // any other row only the cached progress is reset, which needs the cache
                    // service bound. The list is redrawn when either happened.
                    boolean trackChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(selectedIndex);
                        if (playingThisPlaylist && playingThisTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            }
                            trackChanged = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                                trackChanged = true;
                            }
                        }
                    }
                    if (trackChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    break;
                }
                // Delete from cache
                case 19: {
                    // Deletion goes through the bound cache service when available, otherwise
                    // through a DELETE intent that starts that service with the track URL.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancel download
                case 13: {
                    // Cancelling needs the bound cache service; with none bound the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Download to cache and play
                case 11: {
                    // Only downloadable, non-live items are downloaded. The third argument to
                    // download matches the AUTOPLAY extra used when the service is not bound: true
                    // here, false in group 12.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getString(R.string.Audio180361_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180361");
                        }
                    }
                    break;
                }
                // Download to cache without playing
                case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
 
   }
    @Override
    public final String[] getActivityClasses() {
        // Class names for the activities reachable from this screen, read from a string array
        // resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180361_activity_title);
    }

    /**
     * Cached view lookups; titleView and seekBar are nulled in onStop and looked up again on next
     * use.
     */
    private ImageButton playButton, pauseButton;
    private TextView titleView, totalTimeView, currentTimeView;
    private SeekBar seekBar;

    /**
     * Callers pass whether the player is playing. Pause is shown only when that is true and the
     * service holds this playlist; play is shown otherwise.
     */
    private void updatePlayPauseButtons(boolean forCurrentPlaylist) {
        boolean playing = false;
        if (forCurrentPlaylist) {
            if (isPlayingThisPlaylist()) {
                playing = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Every title change goes through here so statusText stays equal to the label text and can be
     * saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * True only when both the service and the local list exist and isSamePlaylist matches them.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Looks the seek bar up again on every call. For this playlist with a prepared player it sets
     * max to the duration, shows position and duration with 0:00 for -1, and starts the one-second
     * progress loop while playing. A fresh change listener is attached each time; it seeks only on
     * user drags and only on this playlist. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is nulled by playTrack and onStop, so the title is taken from the
                    // service once after each new track or restart.
                    if (titleView == null) {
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
                        // progressUpdater reschedules itself every 1000 ms for as long as the
                        // player keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each section's heading and divider hidden when
     * its text is empty. Dialog 3 starts the metadata fetch for pendingTrackItem, which also
     * restarts it after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = null;
                View line = null;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    // Posted so the scroll runs after the dialog is laid out, when
                                    // the description's height is known.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == 3) {
            // Restart background task if necessary
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch status metadata with RemoteTrackInfoTask2 unless their URL
                // last returned none; other items read tags from an asset or from the remote file.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.url)) {
                        pendingTrackItem = item;

                        RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                // Empty metadata records the URL, so reopening info for the same
                                // stream skips the fetch and shows the title and description only.
                                if (metadata == null || metadata == TrackMetadata2.empty()) {
                                    lastBadTrackHtml = item.url;
                                }
                                showTrackInfo(item, metadata);
                            }

                            // A status page that could not be read counts as no metadata.
                            @Override
                            public void onError(String html, int code) {
                                onTrackInfoLoaded(TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        // Not a new track, show cached track metadata
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    final String filename = item.url;

                    pendingTrackItem = item;
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // No tags (null) leave artist, album and year blank.
                            String title = metadata != null ? metadata.title : null;
                            String album = metadata != null ? metadata.album : "";
                            String artist = metadata != null ? metadata.artist : "";
                            String year = metadata != null ? metadata.year : "";
                            // The fetch state is cleared and the progress dialog removed before
                            // dialog 2 opens, so dialog 3 does not reopen after recreation.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset paths are relative to the playlist folder when one is set, so folder
                    // audio and file a.mp3 open audio/a.mp3. If openFd throws IOException, the
                    // track is shown without tags.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String path = filename;

                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                Runnable r = new Runnable() {
                                    public void run() {
                                        // Show the track item without metadata
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                };
                                handler.post(r);
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{filename});
                    }
                }
            }
            else {
                // With no item, dialog 3 is removed and an error toast shown on the next pass of
                // the main loop.
                if (handler != null) {
                    Runnable r = new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio180361.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    };
                    handler.post(r);
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Wires the control bar and list, restores saved dialog, title and menu state, then obtains
     * the playlist. When the resource tracks need expanding it asks the manager to load the saved
     * file; otherwise it builds the list directly from the resource arrays. If the manager is
     * already loading, only the refresh flag and spinner are set and the manager's reply fills the
     * list.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180361_activity_title);

        // The control bar is a ViewStub replaced by the music_controls layout; NO_ID keeps the
        // inflated view's own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) stub.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Rows do not change the list's size, so fixed size lets the list skip relayout on item
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // isShowingTrackInfo and showingInfo record whether the info dialog was open or a fetch
        // pending before recreation.
        boolean isShowingTrackInfo = showingTrackInfo;
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            isShowingTrackInfo = showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Restore track info dialog scrolling position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        if (!Audio180361_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180361_track_types,
                    R.array.Audio180361_track_files);

            if (playlistExpandable) {
                // Load playlist from file
                needRefresh = true;
                // A saved file up to a day old is accepted normally; with the info dialog open or
                // pending the max age passed is 0.
                long maxAgeMs = DateUtils.DAY_IN_MILLIS;
                if (isShowingTrackInfo) {
                    maxAgeMs = 0;
                }
                else {
                    if (showingInfo) {
                        maxAgeMs = 0;
                    }
                }
                startPlaylistLoad(maxAgeMs);
            }
            else {
                // A playlist that needs no expanding is built here synchronously from the four
                // resource arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = playlistId;
                // Expand the playlist
                Playlist.ExpandMode expandMode =
                        Playlist.ExpandMode.AUTOMATIC;
                expander = expander.withTracks(this, R.array.Audio180361_track_files,
                        R.array.Audio180361_track_titles,
                        R.array.Audio180361_track_descriptions,
                        R.array.Audio180361_track_types);
                expander.expandMode = expandMode;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                //noinspection UnnecessaryLocalVariable
                Playlist expandedPlaylist = expander.build();

                playlist = expandedPlaylist;
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the restored flags already hold these values, so they are computed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio180361_track_types,
                        R.array.Audio180361_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio180361_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adContainer);

        WindowManager wm =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme.
        applyThemeColor(-1);

    }
    private boolean autoPlayPending;
    /**
     * On return to the screen an expandable playlist is refreshed: expanded again when the manager
     * status is EXPANDED, reloaded with a one-day max age when SAVED, left alone otherwise.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180361_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Toggles the current time label on each run while playback is paused. Every caller that stops
     * it sets the label visible again, since it may stop while hidden.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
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
    private boolean blinkVisible;

    private boolean playlistExpandable;
    private boolean progressWhenReady;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Takes the service from the binder's serviceReference. An empty service receives the local
     * playlist; a service already holding the same playlist supplies its own object, which becomes
     * the local list and the adapter's, so both share index and order.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service ) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A player left paused starts the blinker again, since onStop stopped it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        public void onServiceDisconnected( ComponentName className ) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, queueSave gets the cache file name and a CacheSyncTask
     * reconciles the rows; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueSave(cacheFilename);
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            cacheLoader = null;
        }
    };

    /**
     * Runs on the UI thread through postDelayed and keeps polling only while the player is
     * playing; after that it stops rescheduling itself.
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

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int displayRotation = -1;

    private CacheSyncTask cacheSyncTask;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheListener cacheLoader;

    /**
     * Before the options menu exists, refreshMenuItem is null, so the request is remembered in
     * progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    private boolean showShareAction = true;
    /**
     * The share entry is shown as an action when there is room. The refresh entry exists only when
     * needRefresh is set, which happens for playlists the manager loads.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshAnimation();
        }
        else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
        }
        // createOptionsMenu is the base class's own menu builder, given the inflater used here.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Marks the current shuffle and repeat modes in their submenus; any shuffle mode other than
     * SEQUENTIAL checks the on entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu entry of the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu parent = shuffleItem.getSubMenu();
            if (parent != null) {
                MenuItem child = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                child = parent.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null) child.setChecked(true);
            }
        }
        // Check the menu entry of the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu parent = repeatItem.getSubMenu();
            if (parent != null) {
                MenuItem child = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                child = parent.findItem(menuId);
                if (child != null) child.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
     }

    /**
     * Repeat entries count as handled only when a playlist exists; unhandled items go to the base
     * class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;
            }
            // Share prefers the service's now-playing text when its player is prepared, adding the
            // URL if shouldShareUrl allows; otherwise the local current track is described. If the
            // text is still empty, the station name is used.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String serviceTrackText = audioService.getNowPlayingText();
                    if (serviceTrackText != null && serviceTrackText.length() > 0 &&
                            !serviceTrackText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, serviceTrackText);
                    }

                    AudioItem playbackItem = audioService.getCurrentItem();
                    if (playbackItem != null && playbackItem.shouldShareUrl()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += playbackItem.url;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playbackItem = playlist.getCurrentItem();
                        shareText = describeTrack(playbackItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNameResolver.resolve(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The list position is saved before the rebuild so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                // Track this event
                analyticsEventName();
                getString(R.string.Audio180361_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180361");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio180361.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
                }
        }
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    protected void onUserLeaveHint() {
    }

    protected void onPause() {
        super.onPause();
        // Saving on every pause lets refreshPlaylistView return to the same row the next time the
        // list is shown.
        savePlaybackPosition();
        retainingInstance = false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;
    /**
     * The keys written here are read back in onCreate. The scroll offset is saved only while the
     * info dialog is showing, and a pending fetch item is saved so dialog 3 restarts it.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadTrackHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save track info dialog scrolling position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Binds AudioService with a START intent unless bound or binding, always binds the cache
     * service, registers each of the three receivers once, and refreshes the seek bar; onStop
     * undoes each step.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // Register for service broadcast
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
            // Register for set ringtone service broadcast
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register for playlist manager broadcast
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();

    }

    private PlayerType playerType = PlayerType.STREAM;

    protected void onResume() {
        super.onResume();
    }
    /**
     * Releases what onStart acquired. The playlist is saved unless the manager is already saving,
     * and the cache pass is cancelled before the services are unbound.
     */
    protected void onStop() {
        super.onStop();        

        if (playlistExpandable) {
            if (!Audio180361_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound on every stop, matching the bind made on every start.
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

        // The blinker is started again on the next service connection if still paused.
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Nulled so later updates look the views up again, as the Stopped broadcast and
        // updateSeekBar do.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }
    /**
     * Cancels any running metadata fetch so its callback does not open dialogs on a destroyed
     * screen.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Play hands the local playlist to the service and starts at its current index, or 0 without a
     * playlist. Next and previous go to the service when it plays this playlist; otherwise they
     * only move the local current index and redraw the list.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio180361.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Track this event
                    analyticsEventName();
                    getString(R.string.Audio180361_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180361");
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio180361.this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio180361.this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio180361.this, audioService.getClass());
                    startService(intent);
                }
                else
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio180361.this, audioService.getClass());
                    startService(intent);
                }
                else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Set while the info dialog is shown, cleared by its OK and cancel handlers, and saved in the
     * instance state.
     */
    boolean showingTrackInfo;

    /**
     * Sets the current index first so list and service agree, then fetches the row through the
     * adapter and plays it only when both the item and the service exist. titleView is nulled so
     * the next updateSeekBar takes the new title; without a binding the play intent itself is used
     * to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            Object o = adapter.getItem(trackIndex);
            item = (AudioItem)o;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setShouldResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio180361.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
}
