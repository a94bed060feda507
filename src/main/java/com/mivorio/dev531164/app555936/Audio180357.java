/*
 * Shows one playlist of audio tracks as a list with transport, shuffle and repeat controls,
 * playing through a bound AudioService and tracking per-track downloads through a bound
 * AudioCacheService. The playlist is either built in place from resource arrays or loaded,
 * expanded and saved by the Audio180357_PlaylistManager service, whose results arrive as
 * broadcasts, as do playback state changes. Most controls act on the service only when
 * isSamePlaylist says its playlist is this activity's. onStart binds both services and registers
 * three receivers, and onStop undoes them. Track details and ringtone setting each run as a chain
 * of dialogs, permission requests and background tasks.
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

import com.mivorio.dev531164.app555936.AudioService.PlaybackState;
import com.mivorio.dev531164.app555936.CacheItem.CacheState;
import com.mivorio.dev531164.app555936.Playlist.ExpandMode;
import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives row clicks and row context-menu requests from PlaylistAdapter, plus clicks on the
 * control buttons; onCreate and refreshList register this instance for all of them.
 */
public class Audio180357 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {

    /**
     * Shared by all instances; shouldShowAds asks it whether ads are enabled for the "none" key.
     */
    private static MivorioActivity.AdHelper defaultThemeHolder = new MivorioActivity.AdHelper();

    private static boolean firstRun = true;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it and the receivers can compare it against the no_track
     * placeholder.
     */
    private String statusText;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Builds the share text for one row. With a title, the label is the title, then the non-empty
     * artist, album and year in parentheses joined by ", ", then the URL when the item says it
     * should be shared. Example: title "Song", artist "Band", no album, year "1999" gives "Song
     * (Band, 1999)". Without a title the label is the URL alone, and the tags and shared URL are
     * skipped. A null item gives an empty label, and every result goes through the listening_to
     * format string.
     */
    private String getTrackLabel(AudioItem item) {
        String label="";
        if (item != null) {
            label = item.title;
            // A null or empty title falls back to the URL; if that is also empty the label stays
            // "".
            if (label == null || label.length() <= 0) {
                label = item.url;
                if (label == null || label.length() <= 0) {
                    label = "";
                } else {
                    label = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each field is added only when present, so a comma appears only between two
                // present fields; with only an album the result is "Title (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                // The URL is appended after one space.
                if (item.shouldShareUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.url;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Background pass that checks each playlist row's cache record against the file system and the
     * player. It returns Boolean true if any record changed, so onPostExecute can redraw the list.
     * The cache connection creates the task and sets activity before execute, and onStop cancels
     * it. It reads the activity's playlist and service fields directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object,Object> {

        /**
         * Owning activity; the creator assigns it before execute, and the task dereferences it
         * without a null check.
         */
        Audio180357 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean storageReadable;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage state is sampled once for the whole pass, not once per row.
                storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                // With a bound player the pass also corrects play-state records; without one it
                // only checks cached files.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingTrack is AudioItem.empty().
                    // The checks below also require playingThisPlaylist, so no row is treated as
                    // playing.
                    AudioItem playingTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on each row, so cancel(true) from onStop ends the loop early;
                        // rows already updated stay updated.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.url;
                        boolean playingThisTrack = item.isSameTrack(playingTrack);
                        // Only rows that already have a cache record are checked here; any row can
                        // still get a play state below.
                        if (activity.audioCacheService.contains(path)) {
                            CacheItem itemInfo = activity.audioCacheService.getItem(path);
                            // A record marked cached is cleared when its file is missing. When
                            // storage cannot be read, fileFound stays false, so every cached
                            // record is cleared in that pass.
                            if (itemInfo.cached) {
                                boolean fileFound = false;
                                if (storageReadable) {
                                    // The cache service maps the URL to a local path; a null or
                                    // empty URL counts as not found.
                                    fileFound = activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getPath(path)).exists();
                                }
                                if (!fileFound) {
                                    activity.audioCacheService.setCached(path, false);
                                    changed = true;
                                }
                            }
                            CacheState state = itemInfo.state;
                            // Queued items start downloading only with storage writable, and only when
                            // downloadable and not live.
                            if (storageWritable && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.url, false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A row left in PLAYING or STREAMING that is no longer the
                                // service's current track in this playlist is reset to STOPPED.
                                // Example: the player moved from row 2 to row 3, so row 2's
                                // STREAMING becomes STOPPED.
                                if (!playingThisPlaylist || !playingThisTrack) {
                                    activity.audioCacheService.setStatus(path, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other player state the record
                        // is left as is. changed is set even when the record already had that
                        // state, so the list redraws on every pass while a track of this list
                        // plays or is paused.
                        if (playingThisPlaylist && playingThisTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(path, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setStatus(path, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(path, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player bound: only the cached-file check runs, and rows without a record
                    // or not marked cached are skipped.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.url;
                        if (!activity.audioCacheService.contains(path)) {
                            continue;
                        }
                        CacheItem itemInfo = activity.audioCacheService.getItem(path);
                        if (!itemInfo.cached) {
                            continue;
                        }
                        boolean fileFound = false;
                        if (storageReadable) {
                            fileFound = activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getPath(path)).exists();
                        }
                        if (!fileFound) {
                            activity.audioCacheService.setCached(path, false);
                            changed = true;
                        }
                    }
                }
            }
            // Boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean changed = (Boolean)result;
            // A cancelled task skips the redraw, and the list is redrawn only when some record
            // changed.
            if (! isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The running CacheSyncTask. Each cache connection replaces it, and onStop cancels and clears
     * it.
     */
    private CacheSyncTask trackInfoTask;

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME with maxAgeInMillis as its age
     * limit. onCreate passes 0 while track info is being restored and one day otherwise, and
     * onRestart passes one day. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.action.LOAD",null, this,Audio180357_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeInMillis);
        startService(playlistIntent);
    }

    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it; it is reset to 0 for each newly loaded track.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings are filled by showTrackInfo, rendered by onPrepareDialog and saved
     * across recreation. A null or empty string hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Row whose details are being fetched; non-null while the loading dialog is pending. It is
     * parcelled across recreation, and onPrepareDialog reads it to start the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running details fetch, kept so that cancelling the loading dialog, or onDestroy, can cancel
     * it.
     */
    Cancelable trackInfoAsyncTask;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it once, and onPrepareDialog
     * and onSaveInstanceState search it.
     */
    private View trackInfoView;
    /**
     * URL of a live stream whose status request failed with code -1 or -3. isNewTrackInfoHtml
     * compares against it, and it is saved across recreation.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True while the track info dialog should show. It is set just before showDialog and cleared
     * by OK or cancel, and it gates both filling the dialog and saving its scroll position.
     */
    boolean showingTrackInfo;

    /**
     * Displays live-stream details. Both task references are cleared first, so the loading
     * dialog's cancel listener finds nothing left to cancel. The rest is posted to handler. The
     * title gets the current song after a blank line; the status section lists online state,
     * listeners and bitrate; artist, album and year are blanked so their sections hide.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackInfo) {
        trackInfoAsyncTask = null;
        gettingTrackInfoItem = null;
        // handler is created with the activity, so runnables posted to it run on the UI thread.
        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(ID_GETTING_METADATA_DIALOG);
                    String lineSeparator = System.getProperty("line.separator");
                    // Compared by identity with the shared empty instance, which onPrepareDialog
                    // passes for a stream whose status request failed before.
                    if (trackInfo == null || trackInfo == TrackMetadata2.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String statusMessage;
                        // Any non-zero online value counts as online.
                        if (trackInfo.online != 0) {
                            statusMessage = getString(R.string.metadata_status_online);
                        } else {
                            statusMessage = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = statusMessage + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new track's dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the views instead of skipping
                    // them.
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    // The analytics label depends only on whether this URL is the one recorded as
                    // failing.
                    if (isNewTrackInfoHtml(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * The tag result of the asset and remote tasks: title and description come from the item,
     * artist, album and year from the tags.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // As in the live-stream version, clearing both references first means a later cancel of
        // the loading dialog has nothing to cancel.
        trackInfoAsyncTask = null;
        gettingTrackInfoItem = null;
        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(ID_GETTING_METADATA_DIALOG);
                    trackInfoTitle = item.title;
                    trackInfoArtist = metadata.artist;
                    trackInfoAlbum = metadata.album;
                    trackInfoYear = metadata.year;
                    // File tracks have no status section, so it is blanked to hide.
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                }
            });
        }
    }

    /**
     * Despite its name, this takes a URL. It returns true for any non-null URL except the last one
     * whose status request failed, so onPrepareDialog skips the network for a stream known to fail
     * and shows its plain details instead.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return (html != null && !html.equals(lastBadTrackInfoHtml));
    }

    /**
     * Tints the shuffle button by mode. SHUFFLE uses the primary color and keeps whatever drawable
     * is already set. SEQUENTIAL, and any other value, resets the drawable and dims it with the
     * secondary color.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which may
     * be separate objects, then updates the icon, stores the mode and optionally shows a toast.
     * Lists are shuffled only when switching to SHUFFLE; switching to SEQUENTIAL only changes the
     * field here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        Playlist playerListCopy = playlist;
        Playlist serviceListCopy = null;
        if (audioService != null) {
            serviceListCopy = audioService.getPlaylist();
        }
        if (playerListCopy != null) {
            playerListCopy.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playerListCopy.shuffle();
            }
        }
        if (serviceListCopy != null) {
            serviceListCopy.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports an order different
                // from the activity list just shuffled; with no activity list it is always
                // shuffled.
                boolean shouldReshuffle = playerListCopy != null ? ! serviceListCopy.hasSameOrder(playerListCopy) : true;
                if (shouldReshuffle) {
                    serviceListCopy.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);

        // Stored by name under PLAYLIST_MODE in the PREFS_NAME file, where getShuffleMode reads
        // it; commit writes synchronously.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PLAYLIST_MODE, shuffleMode.name());
                e.commit();
            }
        }
        // Menu paths pass null and change the mode silently, while the button path shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat button's drawable and tint. ALL_TRACKS and ONE_TRACK use the primary color,
     * ONE_TRACK with the repeat-one drawable. OFF, and any other value, is dimmed with the
     * secondary color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service through its setter and to the activity's playlist
     * field. It then refreshes the icon and stores the mode's name under REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(REPEAT_MODE, repeatMode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when the service is playing and holds this activity's playlist; otherwise
     * shows play. Example: if the service plays another screen's playlist, playing is true but
     * play stays visible here. Button references are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enabled = false;
        if (playing && isPlaylistPlaying()) {
            enabled = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Menu group and row of a sound request, kept across the settings screen and the permission
     * prompt so the request can resume. -1 means none, and every outcome resets both.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int SETTINGS_WRITE_PERMISSION_REQUEST = 50;

    /**
     * Second step of setting a sound, after write-settings access: checks the storage write
     * permission. When it is missing, this either shows the rationale dialog or requests it
     * directly. The request code is the menu group id (1, 2 or 3), so onRequestPermissionsResult
     * can tell ringtone, notification and alarm apart. When the permission is granted, the group
     * is mapped to a RingtoneManager type and setTrackAs runs at once.
     */
    private void saveRingtoneWithPermission(final int groupId, final int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True when the platform wants an explanation first; otherwise the system prompt is
            // shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingGroupId, set at entry, because the listener runs
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audio180357.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroupId);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(
                        getString(
                                R.string.file_save_permission_request
                        ),
                        dialogClickListener,
                        cancelListener
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // Group ids other than the three sound menus do nothing here but still clear the
            // pending request.
            switch (groupId) {
                case ID_SET_RINGTONE_MENU:
                    setTrackAs(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ID_SET_NOTIFICATION_MENU:
                    setTrackAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ID_SET_ALARM_MENU:
                    setTrackAs(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * True from the cache connection's onServiceConnected until its disconnect.
     */
    private boolean cacheConnectionsBound;

    /**
     * True while bound to AudioService. playTrackAt rebinds, and onStart binds, only when it is
     * false.
     */
    private boolean playerConnectionsBound = false;

    /**
     * Reuses one Toast, created on first use, and replaces its text each time; null or empty
     * messages are ignored.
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

    private Toast toast = null;

    /**
     * First step of setting a sound when the app may not change system settings. It remembers the
     * request, and OK opens the system write-settings screen for this package with
     * SETTINGS_WRITE_PERMISSION_REQUEST. onActivityResult then uses the result to continue with
     * saveRingtoneWithPermission. Cancel and dismiss forget the request.
     */
    private void requestWriteSettingsPermission(final int groupId, final int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(i, SETTINGS_WRITE_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                dialogClickListener,
                cancelListener);
    }

    /**
     * The view is looked up on first use and cached; a missing view makes this a no-op.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Computes the control colors and applies them. -1 means derive the primary color from the
     * toolbar theme's text color; any other value is used as is. The secondary color is the
     * theme's inactive variant of the primary, or the primary itself when the toolbar theme
     * attribute is not set. onCreate passes -1, and applyThemeColors passes its secondary
     * argument.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
             // If the theme attribute is missing, primaryColor keeps its current value.
             int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
             if (res != 0) {
                 this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
             }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, res), this.primaryColor);
        }
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed; updateShuffleIcon and updateRepeatIcon later retint
        // them by mode.
        ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Sends one row to SetRingtoneService as a ringtone, notification or alarm sound. Each check
     * ends in a long toast on failure: external storage mounted, a playlist present, a valid index
     * with an item, not a live stream, and for ringtones the isNotPhoneDevice check. The item, the
     * playlist folder and the type travel as extras.
     */
    private void setTrackAs(int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Audio180357.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!isNotPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio180357.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            Audio180357.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        Audio180357.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Audio180357.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Plays the row at index. It moves the playlist cursor, hands the whole playlist to the
     * service with resume off, and sends the play action with the index. Nothing is sent when the
     * adapter has no item at that index or no service has connected. Clearing trackTitleView makes
     * updateSeekBar fetch the new now-playing text.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // onCreate sets recyclerView, so it is non-null here; the adapter may still be absent
        // before refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setShouldResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;

                // After a disconnect, this binds again with the play intent, and serviceStarting
                // keeps onStart from binding a second time. While still bound, the seek bar is
                // refreshed at once.
                if (!playerConnectionsBound) {
                    serviceStarting = true;
                    bindService(
                            intent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE
                    );
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the text survives even when the
     * view is not yet available.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Passed to StationNameResolver.resolve for the share-text fallback; the default is -1.
     */
    int listeningToRes = -1;

    /**
     * REPEAT_MODE and PLAYLIST_MODE are keys in the PREFS_NAME file and hold enum names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are keys in the activity's own getPreferences
     * file, written by saveListIndex.
     */
    private static final String LIST_INDEX = "listIndex";

    private static final String PLAYER_STATE = "playerState";

    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531164.app555936.AudioActivity";

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. Callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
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
     * File the playlist manager loads from and saves to.
     */
    private final static String PLAYLIST_FILENAME = "Audio180357_playlist.json";

    /**
     * Storage key given to every PlaylistExpander built here.
     */
    private final static String PLAYLIST_STORAGE_KEY = "Audio180357/playlist_555936_531164_180357";

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The three sound groups' ids 1 to 3 also serve as permission request codes in
     * saveRingtoneWithPermission.
     */
    private static final int ID_SET_RINGTONE_MENU = 1;

    private static final int ID_SET_NOTIFICATION_MENU = 2;

    private static final int ID_SET_ALARM_MENU = 3;

    /**
     * Dialog ids are separate from menu group ids, so sharing the values 2 and 3 with the
     * notification and alarm groups causes no clash.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;

    private static final int ID_GETTING_METADATA_DIALOG = 3;

    /**
     * Whether the track resource arrays describe a playlist that needs expanding. True sends
     * loading through the playlist manager and also enables the reload in onRestart and the save
     * in onStop; false builds the playlist in onCreate. Saved across recreation.
     */
    private boolean playlistIsExpandable;

    /**
     * The sound flags and shareAllowed gate both adding their context-menu entries and acting on
     * them in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * When true, the toolbar share item is kept and always shown; false removes it.
     */
    private boolean shareMenuShown = true;

    /**
     * When true, the next refreshList or service connection starts row 0 and clears the flag;
     * onCreate sets it false.
     */
    private boolean startPlaylistOnConnect;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Lower-cases the activity type and adds "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A shell
     * playlist with the storage key, automatic expansion and the stored shuffle and repeat modes
     * goes into the manager's static slot first. Then the EXPAND intent carries the four array ids
     * and the file name, with saving after expanding enabled. The refresh spinner starts here and
     * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.action.EXPAND", null,getApplicationContext(),Audio180357_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.key = PLAYLIST_STORAGE_KEY;
        exp.expandMode = ExpandMode.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.className = getClass().getName();
        Playlist newPlaylist = exp.build();
        Audio180357_PlaylistManager.setCurrentPlaylist(newPlaylist);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",R.array.Audio180357_track_files);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio180357_track_titles);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio180357_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio180357_track_types);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(playlistIntent);
        startRefreshBlink();
    }

    /**
     * Shows the playlist in the list. The first call creates the adapter with this activity as its
     * click and menu listener; later calls swap the playlist in. It then scrolls to the row saved
     * by saveListIndex, or 0 if none. A pending auto-start plays row 0 only when the service is
     * stopped, or paused on a different playlist. A list already playing or paused on this
     * playlist is left alone, and the pending flag is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio180357));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (startPlaylistOnConnect && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrackAt(0);
                }
                startPlaylistOnConnect = false;
            }
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, private to this app.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is saved; a stored name that
     * matches no constant makes valueOf throw. Because getString returns the default rather than
     * null, the playlist and service fallbacks are reached only when no preferences object is
     * returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode but for the shuffle mode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row so refreshList can scroll back to it; NO_POSITION, as for
     * an empty list, is saved as 0. When a playlist exists, its player state and current index go
     * into the same commit.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        e.putString(PLAYER_STATE, playlist.playerState.name());
                        e.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * True when a service is connected and holds this activity's playlist by isSamePlaylist,
     * whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API level M, apps may always write system settings. From M on this needs the user's
     * grant, checked with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available or its phone type is anything other than
     * PHONE_TYPE_NONE. It is false only for a device that reports no phone type.
     */
    private boolean isNotPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isNotPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isNotPhone;
    }

    /**
     * Set when the spinner was requested before the options menu existed; onCreateOptionsMenu
     * starts the spinner once the refresh item is found. Saved across recreation.
     */
    private boolean refreshActionPending;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from the expandability
     * check.
     */
    private boolean needRefreshAction;

    /**
     * Refresh menu item, or null when the menu is not built or the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Swaps the refresh item's icon for a progress view, or remembers the request when the item
     * does not exist yet.
     */
    private void startRefreshBlink() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshActionPending = false;
        } else {
            refreshActionPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending request.
     */
    private void stopRefreshBlink() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshActionPending = false;
    }

    /**
     * True from a bind request until onStop unbinds, so onStart does not bind twice while a
     * connection is pending.
     */
    private boolean serviceStarting = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, so calls go straight to the
            // service.
            ServiceBinder myBinder = (ServiceBinder) service;
            audioService = (AudioService) myBinder.serviceReference.get();
            playerConnectionsBound = true;
            updateSeekBar();
            // A paused service makes the current time blink at once, as the Paused broadcast
            // would.
            if (audioService.getState() == PlaybackState.Paused) {
                if (refreshBlinker != null) {
                    refreshBlinker.start();
                }
            }
            // Matches up the two playlists. A service with no playlist, or an empty one, gets this
            // activity's playlist. A service holding the same playlist lends its instance, so the
            // activity and adapter share the service's object and see its cursor moves. A
            // different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceListCopy = audioService.getPlaylist();
                if (serviceListCopy == null || serviceListCopy.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(serviceListCopy)) {
                    playlist = serviceListCopy;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceListCopy);
                    }
                }
                // Covers a pending auto-start that refreshList could not run before the service
                // existed.
                if (startPlaylistOnConnect) {
                    playTrackAt(0);
                    startPlaylistOnConnect = false;
                }
            }
            // The icons follow the stored modes, not the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value.
            playerConnectionsBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder myBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) myBinder.serviceReference.get();
            cacheConnectionsBound = true;
            // queueSave receives the cache file name as soon as the service is available.
            audioCacheService.queueSave(AUDIO_CACHE_FILENAME);
            // Reconcile the rows with the cache and the player now that both can be read
            trackInfoTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads the activity's
            // fields through it.
            trackInfoTask.activity = Audio180357.this;
            trackInfoTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnectionsBound = false;
            // Drops the cache callback along with the binding.
            audioCacheConnectionCallback = null;
        }
    };

    // Blinks the current time while playback is paused
    private RepeatingTask refreshBlinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each tick flips the current time between visible and invisible. The pause paths
                // start the blinker and the play paths stop it; onStop leaves the label visible.
                if (refreshBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                refreshBlinkOn = !refreshBlinkOn;
            }
        }
    });
    private boolean refreshBlinkOn = false;
    /**
     * Refreshes the seek bar from the service. The bar is looked up each time because onStop
     * clears the reference. It is disabled unless the service holds this playlist. Once the player
     * is prepared, max becomes the duration and both time labels are set, with -1 shown as 0:00.
     * While playing, progressUpdater is scheduled one second out. The listener seeks only on user
     * drags, and only for this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || ! isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after playTrackAt or onStop, which marks the title as
                    // due for a refresh from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second update loop, which progressUpdater continues
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    // Programmatic setProgress calls arrive with fromUser false and are ignored,
                    // so updates from the service do not seek the player.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Called after the listener is attached, so the buttons match the current play
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the seek bar and current time to the service's position, then reschedules itself one
     * second later while the service keeps playing. It stops once playback stops or the service or
     * bar goes away.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        // -1 reaches the bar, which clamps progress into its range.
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Places the current playlist in the manager's static slot, then sends SAVE with the file
     * name; PLAYLIST_SAVED is in the receiver's filter but has no handling.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.action.SAVE",null, this, Audio180357_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        Audio180357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Both colors keep these values until applyColorTheme runs from onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;

    private int secondaryColor = 0xDFFFFFFF;

    /**
     * A primary other than -1 paints the control bar's background. secondary goes to
     * applyColorTheme as the icon and text color, where -1 means take it from the theme.
     */
    @Override
    protected final void applyThemeColors(int primary, int secondary) {
        if (primary != -1) {
            barColor = primary;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }
        applyColorTheme(secondary);
    }

    /**
     * The activity's playlist; after a service connection it may be the same object as the
     * service's.
     */
    private Playlist playlist;

    private CacheListener audioCacheConnectionCallback;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set on connection and cleared in onDestroy; every use checks it for null.
     */
    private AudioService audioService;

    private int barColor;

    private int displayRotation = -1;

    /**
     * Created with the activity, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    private ImageButton pauseButton;

    private ImageButton playButton;

    /**
     * Cached title view; null also means updateSeekBar should refresh the title.
     */
    private TextView trackTitleView;

    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int id) {
        // Negative ids, such as RecyclerView's NO_POSITION, are ignored.
        if (id >= 0) {
            playTrackAt(id);
            getEventName();
            getString(R.string.Audio180357_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180357");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180357_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return defaultThemeHolder.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

          @Override
          public void onReceive(Context argContext, Intent argIntent) {
        }
    }

    /**
     * Handles playback broadcasts from the service, but only while the service holds this
     * activity's playlist; otherwise every broadcast is ignored. STATE_CHANGED updates the
     * buttons, seek bar, blinking and title for the new state, then redraws all rows.
     * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

          @Override
          public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; valueOf throws for any
                    // other value.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (refreshBlinker != null) {
                                refreshBlinker.start();
                            }
                            break;
                        // Playing refreshes the bar, which schedules the update loop again, and
                        // stops the blink with the time left visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (refreshBlinker != null) {
                                if (timeCurrentView != null) {
                                    refreshBlinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Stopped:
                            // onStop clears seekBar, so it is fetched again before the reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)Audio180357.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeCurrent("0:00");

                            updatePlayPauseButtons(false);
                            if (refreshBlinker != null) {
                                if (timeCurrentView != null) {
                                    refreshBlinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            // A real title is blanked on stop, while the no_track placeholder is
                            // kept. Example: "Song A" becomes "".
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the next title and the pause button at once, and resets
                        // the time to 0:00 before the player reports a position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (refreshBlinker != null) {
                                if (timeCurrentView != null) {
                                    refreshBlinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track state, so every state change redraws the whole list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no_track placeholder. Non-empty text is blanked when
                    // the service is stopped and the title currently shows something other than
                    // the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped &&
                                statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is registered but no branch handles it, so only ERROR reaches
                    // here; a null message leaves the title as it is.
                    String stateString = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (stateString != null) {
                        setTrackTitle(stateString);
                    }
                }
            }
        }
    }

    /**
     * The row index becomes each menu item's id and the menu group selects the action, so
     * onContextItemSelected recovers both. Invalid rows get no menu. The details entry appears
     * only when the row has an item. Each sound entry depends on its allowed flag, and the
     * ringtone entry also on isNotPhoneDevice.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ID_GET_TRACK_INFO_MENU, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isNotPhoneDevice()) {
                menu.add(ID_SET_RINGTONE_MENU, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ID_SET_NOTIFICATION_MENU, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ID_SET_ALARM_MENU, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ID_SHARE_TRACK_MENU, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Cache file name passed to the cache service's queueSave on each connection.
     */
    private final static String AUDIO_CACHE_FILENAME = "Audio180357_cache.dat";

    /**
     * Group ids for the remaining row actions handled in onContextItemSelected.
     */
    private final static int ID_SHARE_TRACK_MENU = 4;

    private final static int ID_GET_TRACK_INFO_MENU = 6;

    private final static int ID_DOWNLOAD_BACKGROUND_MENU = 11;

    private final static int ID_STREAM_BACKGROUND_MENU = 12;

    private final static int ID_STOP_DOWNLOAD_MENU = 13;

    private final static int ID_PLAY_IMMEDIATELY_MENU = 14;

    private final static int ID_PLAY_IN_BACKGROUND_MENU = 15;

    private final static int ID_PAUSE_IMMEDIATELY_MENU = 16;

    private final static int ID_STOP_IN_BACKGROUND_MENU = 17;

    private final static int ID_RESET_PROGRESS_MENU = 18;

    private final static int ID_DELETE_DOWNLOADED_ITEM_MENU = 19;

    /**
     * Return from the write-settings screen. The grant is checked again with canWriteSettings
     * rather than read from resultCode. If granted, the pending request continues to the storage
     * permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_WRITE_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    saveRingtoneWithPermission(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control taps. Play hands the whole playlist to the service and plays its current
     * index, or 0 when there is no playlist. Previous and next go to the service when it holds
     * this playlist; otherwise they only move the local cursor and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio180357_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180357");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Any mode other than SEQUENTIAL turns shuffle off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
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

    /**
     * The item id is the row and the group id is the action, as set in onCreateItemContextMenu.
     * Sound actions first need write-settings access, then storage permission. Every known group
     * reports the event as consumed, even when its allowed flag turns the action off. super is
     * therefore called only for unknown groups or id -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                case ID_SET_RINGTONE_MENU:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(ID_SET_RINGTONE_MENU, id);
                        } else {
                            requestWriteSettingsPermission(ID_SET_RINGTONE_MENU, id);
                        }
                    }
                    consumed = true;
                    break;
                case ID_SET_NOTIFICATION_MENU:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(ID_SET_NOTIFICATION_MENU, id);
                        } else {
                            requestWriteSettingsPermission(ID_SET_NOTIFICATION_MENU, id);
                        }
                    }
                    consumed = true;
                    break;
                case ID_SET_ALARM_MENU:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(ID_SET_ALARM_MENU, id);
                        } else {
                            requestWriteSettingsPermission(ID_SET_ALARM_MENU, id);
                        }
                    }
                    consumed = true;
                    break;
                case ID_SHARE_TRACK_MENU:
                    if (shareAllowed) {
                        // The share text comes from getTrackLabel, with the station-name fallback
                        // when it is empty.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                String text = getTrackLabel(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNameResolver.resolve(this, listeningToRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;
                case ID_GET_TRACK_INFO_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog, which reads
                            // gettingTrackInfoItem when the loading dialog is shown.
                            gettingTrackInfoItem = audioItem;
                            showDialog(ID_GETTING_METADATA_DIALOG);
                        }
                    }
                    consumed = true;
                    break;
                case ID_DOWNLOAD_BACKGROUND_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Downloads are offered only for downloadable items that are not live
                        // streams. Without a bound cache service, the request goes as a DOWNLOAD
                        // intent with AUTOPLAY true; the stream variant below sends false.
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio180357_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180357");
                        }
                    }
                    consumed = true;
                    break;
                case ID_STREAM_BACKGROUND_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case ID_DELETE_DOWNLOADED_ITEM_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case ID_STOP_DOWNLOAD_MENU:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                   consumed = true;
                   break;
                case ID_PLAY_IMMEDIATELY_MENU: {
                    playTrackAt(id);
                    getEventName();
                    getString(R.string.Audio180357_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180357");
                    consumed = true;
                    break;
                }
                case ID_PLAY_IN_BACKGROUND_MENU: {
                    playTrackAt(id);
                    getEventName();
                    getString(R.string.Audio180357_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180357");
                    consumed = true;
                    break;
                }
                case ID_PAUSE_IMMEDIATELY_MENU:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    consumed = true;
                    break;
                case ID_STOP_IN_BACKGROUND_MENU:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    consumed = true;
                    break;
                case ID_RESET_PROGRESS_MENU:
                    // The current row is also sought back to 0 in the player. Any other row only
                    // has its stored progress reset, which needs the cache service.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
            }
        }
        if (!consumed) {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Request codes 1 to 3 are the sound menu groups from saveRingtoneWithPermission. An empty
     * grantResults, as for an interrupted request, does nothing. The pending request is cleared
     * after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case ID_SET_RINGTONE_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ID_SET_NOTIFICATION_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ID_SET_ALARM_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons to onClick,
     * sets up the list and restores saved state, then obtains a playlist. If the manager is
     * loading or expanding, the activity waits for its broadcast. An expandable playlist is loaded
     * through the manager; otherwise the playlist is built from the resource arrays and shown at
     * once. Volume keys are tied to the music stream, and colors come from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setActivityTitle(R.string.Audio180357_activity_title);

        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip relaying
        // itself out when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadTrackInfoHtml = savedInstanceState.getString(LAST_BAD_TRACK_INFO_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A restored dialog or a pending fetch counts as track info to keep.
            haveTrackInfo = showingTrackInfo || gettingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a spinner request that onCreateOptionsMenu will start.
            refreshActionPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

        }
        startPlaylistOnConnect = false;
        if (Audio180357_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start both flags follow the resource arrays; after recreation the
                // restored values stand.
                playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio180357_track_types,
                        R.array.Audio180357_track_files);
            }
            // The spinner shows only while expanding, not while loading.
            if (Audio180357_PlaylistManager.isExpanding(this)) {
                startRefreshBlink();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio180357_track_types,
                    R.array.Audio180357_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // With track info pending, 0 is passed as the age limit; otherwise one day.
                startPlaylistLoad((showingTrackInfo || haveTrackInfo) ? 0L :
                        DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that needs no expanding is built directly from the four arrays, with
                // automatic expansion and the stored modes, and shown at once.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.key = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander withTracks = exp.withTracks(
                        this,
                        R.array.Audio180357_track_files,
                        R.array.Audio180357_track_titles,
                        R.array.Audio180357_track_descriptions,
                        R.array.Audio180357_track_types);
                withTracks.expandMode = ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.className = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        this.applyColorTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The track info dialog
     * keeps its view in trackInfoView for onPrepareDialog to fill, and OK or cancel clears
     * showingTrackInfo so it is not restored. Cancelling the loading dialog while a fetch runs
     * cancels the fetch and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }})
                            .setOnCancelListener(new DialogInterface.OnCancelListener(){
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }})
                           .create();
                break;
            case ID_GETTING_METADATA_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoAsyncTask != null) {
                            trackInfoAsyncTask.cancel(true);
                            trackInfoAsyncTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(ID_GETTING_METADATA_DIALOG);
                        }
                    }});
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Bundle keys for the spinner, refresh-item and expandability flags that onCreate restores.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keeps the share item, always shown, when shareMenuShown is set, and keeps the refresh item
     * only when needRefreshAction is set. A spinner requested earlier starts now that the refresh
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean consumed;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) {
                startRefreshBlink();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        consumed = super.createOptionsMenu(inflater, menu);
        return consumed;
    }

    /**
     * Cancels a running details fetch and drops the service reference; unbinding happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoAsyncTask != null) {
            trackInfoAsyncTask.cancel(true);
            trackInfoAsyncTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll position and expands the playlist again. Share builds text from the
     * service's now-playing text and shareable URL when the player is prepared, or else from the
     * playlist's current row, with the station-name fallback when both give nothing. Shuffle and
     * repeat items report not consumed so super also sees them, and the repeat items change
     * nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio180357_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180357");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlaylistPlaying(), audioService, layoutManager);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        // Example: now-playing text "Song" gives the listening_to text for "Song",
                        // then a space and the URL when the item shares it; the no_track
                        // placeholder is not shared.
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNameResolver.resolve(this, listeningToRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row on every pause so refreshList can return to it.
        saveListIndex();
        retainingInstance = false;
    }

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Runs on every showDialog. For track info, it fills each section from the trackInfo fields
     * and hides a section's heading, divider and text when its value is null or empty. For the
     * loading dialog, it starts the fetch that fits the row: a status request for live streams,
     * tags from the asset file for packaged tracks, and a remote tag read otherwise. Results come
     * back through listeners that post to handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; an earlier
                            // scroll could not reach positions below the old content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == ID_GETTING_METADATA_DIALOG) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // A live stream whose status request failed before is not asked again; it goes
                // straight to showTrackInfo with the empty details.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {

                            @Override
                            public final void onTrackInfoLoaded(TrackMetadata2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(String html, int code) {
                                // An unreadable status page (codes -1 and -3) is not asked again.
                                if (code == -1 || code == -3) {
                                    lastBadTrackInfoHtml = item.url;
                                }
                                gettingTrackInfoItem = null;
                                Handler h = handler;
                                if (h != null) {
                                    h.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(ID_GETTING_METADATA_DIALOG);
                                            showToast(getString(R.string.could_not_get_track_info));
                                        }
                                    });
                                }
                                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (Retrieval)");
                            }

                        };
                        RemoteTrackInfoTask2 trackInfoAsyncTask2 = new RemoteTrackInfoTask2(listener);
                        trackInfoAsyncTask = trackInfoAsyncTask2;
                        trackInfoAsyncTask2.execute(new String[] { item.url });
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    MetadataListener listener = new MetadataListener() {

                        // No tags at all (null) ends in the error toast; otherwise the tags are
                        // shown.
                        @Override
                        public final void onMetadataLoaded(TrackMetadata metadata) {
                            if (metadata != null) {
                                showTrackInfo(item, metadata);
                                return;
                            }
                            gettingTrackInfoItem = null;
                            Handler h = handler;
                            if (h != null) {
                                h.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(ID_GETTING_METADATA_DIALOG);
                                        Toast.makeText(
                                                Audio180357.this,
                                                R.string.track_has_no_metadata,
                                                Toast.LENGTH_SHORT
                                        ).show();
                                    }
                                });
                            }
                        }};

                    if (item.isAsset()) {
                        AssetInfoTask cacheTask = new AssetInfoTask(listener);
                        trackInfoAsyncTask = cacheTask;

                        try {
                            String path = item.url;
                            // Packaged tracks sit under the playlist's folder. Example: folder
                            // "music" and URL "a.mp3" open "music/a.mp3"; an empty folder opens
                            // "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            cacheTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // An asset that cannot be opened drops the fetch and shows the error
                            // toast.
                            e.printStackTrace();
                            trackInfoAsyncTask = null;
                            gettingTrackInfoItem = null;
                            Handler h = handler;
                            if (h != null) {
                                h.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(ID_GETTING_METADATA_DIALOG);
                                        Toast.makeText(
                                                Audio180357.this,
                                                R.string.could_not_get_track_info,
                                                Toast.LENGTH_SHORT
                                        ).show();
                                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (Open Asset)");
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoAsyncTask = remoteTask;
                        remoteTask.execute(new String[] { item.url });
                    }
                }
            } else {
                // Without a pending row, the loading dialog is removed with an error toast.
                Handler h = handler;
                if (h != null) {
                    h.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(ID_GETTING_METADATA_DIALOG);
                            Toast.makeText(
                                    Audio180357.this,
                                    R.string.could_not_get_track_info,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Marks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ShuffleMode shuffleMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu tempMenu2 = item.getSubMenu();
            if (tempMenu2 != null) {
                shuffleMode = getShuffleMode();
                MenuItem item2;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    item2 = tempMenu2.findItem(R.id.shuffle_mode_off);
                } else {
                    item2 = tempMenu2.findItem(R.id.shuffle_mode_on);
                }
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu tempMenu2 = item.getSubMenu();
            if (tempMenu2 != null) {
                MenuItem item2 = null;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        item2 = tempMenu2.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                        item2 = tempMenu2.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item2 = tempMenu2.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        item2 = tempMenu2.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and reloads. An EXPANDED
     * status expands again, SAVED loads the saved file with a one-day age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180357_PlaylistManager.getStatus(Audio180357.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_TRACK_INFO_HTML = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Saves what onCreate restores. The pending row is parcelled so the fetch can restart when the
     * loading dialog reappears. The dialog's scroll is written only while it shows; otherwise the
     * key is skipped and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(LAST_BAD_TRACK_INFO_HTML, lastBadTrackInfoHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshActionPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService once, unless it is already bound or a bind is pending, and binds
     * AudioCacheService on every start. Each receiver is registered if it is not already; onStop
     * unregisters and clears them. If no service is connected yet, the closing updateSeekBar
     * leaves the bar disabled until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!playerConnectionsBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(
                    serviceIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        // Bound on every start and unbound on every stop, so the two calls stay paired.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    // Hands a new playlist to the service, carrying over the service's current track where the lists match
    private void giveServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceListCopy = audioService.getPlaylist();
            if (serviceListCopy != null) {
                Playlist.beginComparison();
                // When the service still holds the activity's current playlist, the new list keeps
                // its own cursor. Otherwise the service must hold the same playlist as the new
                // one, or the method returns without giving the service anything.
                if (!serviceListCopy.equals(playlist)) {
                    if (!serviceListCopy.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service list's cursor holds the service's current track, that index
                    // is reused in the new list. Otherwise the track is searched for in the new
                    // list, first as an item and then by URL, and no current track gives -1.
                    // Example: the service list's cursor is 4 but its current track sits
                    // elsewhere; the new list has that track at 6, so the cursor becomes 6.
                    int newIndex = serviceListCopy.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.sameTrack(
                            serviceListCopy.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newIndex = newPlaylist.indexOf(currentTrack);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found leaves the new list's own cursor in place.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state even when the index work was
                // skipped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, pass it to the service and redraw the list and icons. LOADED also saves it and
     * refreshes the seek bar and blink, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service against the old
                // list; true when the service has no playlist or the same one.
                boolean samePlaylistService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        samePlaylistService = true;
                    }
                }

                RepeatMode repeatModeCopy = getRepeatMode();
                ShuffleMode shuffleModeCopy = getShuffleMode();
                Playlist newPlaylist = Audio180357_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeCopy;
                    playlist.shuffleMode = shuffleModeCopy;
                    giveServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // In that case the new list goes to the service even if giveServicePlaylist
                    // returned early.
                    if (samePlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // A paused state starts the blink only when the service holds this playlist.
                    if (!(audioService == null || !isPlaylistPlaying())) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (refreshBlinker != null) {
                                refreshBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylistService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        samePlaylistService = true;
                    }
                }
                RepeatMode repeatModeCopy = getRepeatMode();
                ShuffleMode shuffleModeCopy = getShuffleMode();
                Playlist newPlaylist = Audio180357_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeCopy;
                    playlist.shuffleMode = shuffleModeCopy;
                    giveServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when no new playlist arrived, so the spinner always stops on this
                // broadcast.
                stopRefreshBlink();
            } else if (!"com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is excluded, so only ERROR reaches here. The status extra must
                // name a PlaylistStatus constant or valueOf throws, and only ERROR_EXPANDING has
                // an effect.
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshBlink();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, releases both bindings and all three receivers, and drops the cached
     * views. Resetting serviceStarting and clearing the receiver fields lets onStart bind and
     * register again. The spinner is stopped and the time label left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio180357_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (playerConnectionsBound) {
            unbindService(playerConnection);
            playerConnectionsBound = false;
            serviceStarting = false;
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
        stopRefreshBlink();
        if (refreshBlinker != null) {
            refreshBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
}
