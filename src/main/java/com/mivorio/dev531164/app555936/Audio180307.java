/*
 * Activity that lists a playlist of audio tracks in a RecyclerView and drives a bound audio
 * service and a bound cache service from it. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load or expand it. The manager's answer
 * comes back as a broadcast, and PlaylistManagerReceiver installs the new list, hands it to the
 * audio service, redraws the rows and saves it. Both services are bound in onStart and released in
 * onStop; the audio service's state, position and now-playing broadcasts drive the seek bar, the
 * play/pause buttons, the title line and a blinking time label while paused. Shuffle and repeat
 * modes live in shared preferences and are copied into the activity's and the service's playlists.
 * Context-menu actions set a track as a sound after a write-settings then storage permission
 * chain, share it, show its info through dialog 3 then dialog 2, or control its download in the
 * cache service.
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
import android.graphics.Color;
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
 * Main activity for displaying a playlist
 */
public class Audio180307
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean autoPlayEnabled = true;

    /** Initialize the basic ad helper */
    private static AdHelper adsHelper = new AdHelper();

    /** Broadcast receiver for handling update notifications from the audio service */
    private AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver for handling update notifications from the playlist service */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Background thread task that makes the local cache mirror the current playlist */
    private CacheSyncTask cacheSyncTask;

    /** Broadcast receiver for getting notifications from the ringtone service */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Strings used to show the track info dialog */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /** Layout used for track info */
    private View trackInfoView;

    /** Scrolling position inside track info */
    int trackInfoScrollY;

    /** Whether the track info dialog is showing */
    boolean showingTrackInfo;

    /** Item and task used for getting track info metadata */
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata task started in onPrepareDialog for dialog 3. It is kept so the progress
     * dialog's cancel listener and onDestroy can cancel it; showTrackInfo and the local metadata
     * callback set it back to null once a result has arrived.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last live stream whose metadata request reported an error. isNewTrackInfo
     * compares against it, so that stream is not asked again and its info dialog opens with empty
     * metadata. It is volatile because onError writes it from the download callback, and it
     * survives recreation through the instance-state bundle.
     */
    volatile String lastBadTrackInfoHtml;

    /** Whether the playlist is an expandable playlist */
    private boolean playlistExpandable;

    /** Whether to start the first track once the playlist and service are ready */
    private boolean pendingPlaylistRefresh;

    /** Whether the instance is being retained across a configuration change */
    private boolean retainingInstance;

    /** Whether the audio service is bound or being bound */
    private boolean serviceBound;
    /**
     * serviceBinding is raised just before bindService so onStart does not bind a second time
     * while a connection is still pending; serviceBound is only set once onServiceConnected runs,
     * and onStop clears both after unbinding.
     */
    private boolean serviceBinding;

    /** Main cache service and whether it is bound */
    private AudioCacheService audioCacheService;
    /**
     * Set in cacheConnection and cleared on disconnect. Cache actions test audioCacheService
     * itself, which onStop sets to null after unbinding; where the service is missing, several
     * actions send an intent to AudioCacheService instead.
     */
    private boolean cacheServiceBound;

    /** Music player control buttons */
    private ImageButton playButton, pauseButton;

    /** Used for keeping track of the refresh action. **/
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu sees it and calls showRefreshItem again once refreshMenuItem is found.
     * It is saved in the instance state so a spinner survives rotation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. onCreate sets it when the
     * playlist is expandable, and it is restored from saved state.
     */
    private boolean needRefreshAction;

    /** RecyclerView for the track list */
    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, the layout manager is used by savePlaybackState to record the first
     * fully visible row and by refreshPlaylistView to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /** Index passed when building the fallback share text */
    int selectedIndex = -1;

    /** Actual playlist behind the scenes */
    private Playlist playlist;

    /** Loads and saves music cache */
    private CacheListener cacheLoader;

    /** Current status text */
    private String statusText;

    /** Controls for playback progress bar */
    private SeekBar seekBar;
    /**
     * These view references are looked up lazily by their setters and set back to null in onStop
     * (and trackTitleView in playTrack), so the next update finds the view again after the layout
     * may have changed.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;

    /** Music player control background color */
    private int controlsBackgroundColor;

    /** Pending permission request and the item it applies to */
    private int pendingRequestType = -1;
    /**
     * -1 in both means no request is waiting. Types 1, 2 and 3 stand for ringtone, notification
     * and alarm; the same number is used as the permission request code, so
     * onRequestPermissionsResult can map a grant back to the action and the stored row.
     */
    private int pendingItemIndex = -1;

    /** Reference to the Audio Service for getting status and adjusting playback */
    private AudioService audioService;

    /** The type of the audio source being played. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Shared toast */
    private Toast toast = null;

    /** Colors for the player controls and indicators */
    private int primaryColor = 0xdfffffff;
    /**
     * Both start as a translucent white and are replaced in applyThemeColor. Primary tints active
     * controls and text; secondary tints the shuffle and repeat indicators while those modes are
     * off.
     */
    private int secondaryColor = 0xdfffffff;

    /** Whether ringtone can be used */
    private boolean ringtoneEnabled = false;

    /** Whether notification sound can be used */
    private boolean notificationEnabled = false;

    /** Whether alarm sound can be used */
    private boolean alarmEnabled = false;

    /** Whether the context menu offers sharing */
    private boolean shareEnabled = true;

    /** Whether to show the share option in the options menu */
    private boolean shareMenuEnabled = true;

    /** Used for making current time text visibility change to indicate paused state */
    private boolean blinkVisible = false;

    /** Runs processes on UI thread */
    private final Handler handler = new Handler();

    /** Display rotation when the activity was created */
    private int displayRotation = -1;

    /**
     * Builds the current track information suitable for the status line or the
     * share intent
     *
     * @return The "listening to" text for the given track
     */
    private String buildListeningText(AudioItem audioItem) {
        // Starting from an empty string means a null item still yields the listening_to format
        // string, just with an empty argument.
        String listening = "";

        if (audioItem != null) {
            listening = audioItem.title;
            if (listening != null && listening.length() > 0) {

                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validAlbum = (album != null && album.length() > 0);
                boolean validYear = (year != null && year.length() > 0);

                // Details go in parentheses joined by commas in the order artist, album, year,
                // skipping blanks. For title "Song", artist "A", no album and year "1999" the text
                // becomes "Song (A, 1999)"; with only a year it is "Song (1999)".
                if (validArtist || validAlbum || validYear) {
                    StringBuilder sb = new StringBuilder(listening);
                    sb.append(" (");
                    if (validArtist) {
                        sb.append(artist);
                        if (validAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (validYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (validAlbum) {
                        sb.append(album);
                        if (validYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (validYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    listening = sb.toString();
                }

                // Items that allow sharing their URL get it appended after a space, e.g. "Song (A)
                // " followed by the URL. This check is only reached when the item has a title.
                if (audioItem.shouldShareUrl()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += audioItem.url;
                }
            }
            else {
                // Without a title the bare URL is used and artist, album and year are ignored;
                // with neither title nor URL the argument stays empty.
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    listening = audioItem.url;
                }
                else {
                    listening = "";
                }
            }
        }
        // The final text always goes through the listening_to resource, so it contains the
        // resource's own wording even when listening is empty.
        return getString(R.string.listening_to, listening);
    }

    /**
     * Generic start/restart load the playlist
     */
    private void loadPlaylist(long maxAge) {
        // Sends the LOAD action to the playlist manager service with this activity's playlist file
        // name and the caller's age limit, passed straight through as an extra. Callers pass one
        // day or zero. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // handled by PlaylistManagerReceiver.
        final Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.action.LOAD", null, this, Audio180307_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180307_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and optional stream metadata and shows dialog 2,
     * posting the work to the UI thread because the callers run inside download callbacks. Nulling
     * trackInfoTask and pendingTrackInfoItem first marks the fetch as finished, so the progress
     * dialog's cancel listener and onSaveInstanceState no longer treat it as in flight.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the progress dialog before the info dialog is shown,
                    // so the spinner does not stay on top of the result.
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");
                    // A null result or the empty() value (compared by reference) means no stream
                    // data: only the item title is shown, and the statistics text is blank so
                    // onPrepareDialog hides that row.
                    if (info == null || info == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The song currently on air goes under the item title after a blank line;
                        // for item title "Radio" and song "Tune" the title text reads "Radio", an
                        // empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcastBuilder = new StringBuilder();

                        // online is an integer flag where any nonzero value means online. The
                        // following lines build the statistics block one value per line: status,
                        // current and unique listeners, peak, maximum, then bitrate with no
                        // trailing newline.
                        final String status = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastBuilder.append(status).append(newline)
                                        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline);

                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                                        .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline);

                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }

                    // Streams carry no artist, album or year here, so these are blanked and
                    // onPrepareDialog hides their rows; the description comes from the playlist
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a dialog rebuilt after
                    // recreation gets the saved scroll value from onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // isNewTrackInfo is false when the URL equals the last failed stream, which
                    // onError has just stored before calling here, so a failed fetch is logged
                    // with the second label and a successful one with the first.
                    if (isNewTrackInfo(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /** Updates the indicator icon that shows the current shuffle state */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // The indicator may be missing from the layout, in which case nothing is done. SHUFFLE
        // only changes the tint to primary and leaves the drawable as is; SEQUENTIAL and any other
        // mode also reset the drawable and use the secondary tint.
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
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

    /** Sets the shuffle mode and updates the indicator */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String statusText) {
        // The activity's list and the service's list are updated separately because they may be
        // different objects; the activity's list is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is shuffled only if its order differs from the activity's freshly
        // shuffled list, or when the activity has no list; when the orders already match it is not
        // shuffled a second time.
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                }
                else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored by its enum name under PLAYLIST_MODE and read back with valueOf in
        // getShuffleMode, so renaming a constant makes valueOf throw on previously saved values.
        // commit writes synchronously before the toast appears.
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsWriter = prefs.edit();
            if (prefsWriter != null) {
                prefsWriter.putString("PLAYLIST_MODE", mode.name());
                prefsWriter.commit();
            }
        }
        // The options menu passes null here, so only the on-screen shuffle button shows a toast.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /** Updates the indicator icon that shows the current repeat state */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with
        // the primary colour, OFF and anything else with the secondary colour.
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /** Sets the repeat mode and updates the indicator */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        // The service receives the mode through its setter, the activity's playlist through its
        // field; the preference written below is what getRepeatMode reads first, so it decides the
        // mode on the next load.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsWriter = prefs.edit();
            if (prefsWriter != null) {
                prefsWriter.putString("REPEAT_MODE", mode.name());
                prefsWriter.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Show a dialog asking a question.
     *
     * @param question
     *            The question to ask.
     * @param listener
     *            The listener that will process the answer.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, so it must switch on the button id:
        // BUTTON_POSITIVE continues, anything else is treated as a refusal. Back or a touch
        // outside the dialog goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button is shown only when the service is playing and its playlist is this
        // activity's; e.g. while the service plays another activity's list, play stays visible
        // here even though audio is running.
        final boolean disablePlay = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (disablePlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (disablePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Whether a downloaded copy of the given track exists in the cache */
    private boolean shouldKeepCached(AudioCacheService audioCacheService, String url) {
        // This is true only with a cache service and the cached file existing on disk. A
        // null or empty URL gives false without touching the file system.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Check if current track info is a new request or if it is
     * a repeated request
     *
     * @param html The htmlString to check
     *
     * @return True if it is a new request; false if it is the
     *         same as the last bad info
     */
    private boolean isNewTrackInfo(String html) {
        // A null URL counts as not new, so onPrepareDialog skips the network fetch and shows the
        // item with empty metadata.
        if (html != null) {
            return !html.equals(lastBadTrackInfoHtml);
        }
        else {
            return false;
        }
    }

    /** Check for storage read write permission and request action. **/
    private void requestStoragePermission(int requestType, int selectedIndex) {
        // The request is stored before anything else because the dialog callbacks,
        // onActivityResult and onRequestPermissionsResult all work from these fields rather than
        // from the arguments.
        pendingRequestType = requestType;
        pendingItemIndex = selectedIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the confirm dialog comes first and the
            // permission is only requested on OK, using the stored type as the request code; OK
            // after the fields were cleared would pass -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio180307.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestType);
                                    break;

                                default:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed: the system prompt appears directly and its answer arrives
                // in onRequestPermissionsResult under requestType.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // Permission already held: the sound is set at once and the pending request is
            // cleared, since no callback will follow. Types other than 1 to 3 do nothing.
            switch (requestType) {
                case 1:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /** Hands the new playlist to the audio service, keeping the service's current track where possible */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands newPlaylist to the audio service. If the service's list equals the activity's
        // current list, only the playback state is copied over; otherwise the two must be the same
        // playlist by isSamePlaylist or the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Returning here leaves the service untouched, so a service playing a
                        // different playlist keeps it.
                        return;
                    }
                    // The service's own index is kept when its item is the track actually playing.
                    // Otherwise the playing item is looked up in the new list, first as an item,
                    // then by URL; with no playing item the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so when the playing track is not found the
                    // new list keeps whatever current index it was built with.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets savePlaybackState record the real player state
                // with the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, so a service without a list
            // always receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /** Show a toast message using the activity's toast instance */
    private void showToast(final String text) {
        // One Toast object is reused, so quick messages replace each other instead of queuing;
        // empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Set the "total time" field in the playback progress area */
    private void setTotalTimeText(final String totalTimeText) {
        // The view is looked up once and cached; the null check keeps the method harmless when the
        // controls layout lacks the field.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /** Check for settings read write permission and request action. **/
    private void requestSettingsPermission(final int requestType, final int selectedIndex) {
        // Unlike the storage request, this always explains first. OK opens the system
        // write-settings screen for this app's own package with request code 50, and
        // onActivityResult case 50 resumes the chain into the storage permission; Cancel or back
        // clears the pending request.
        pendingRequestType = requestType;
        pendingItemIndex = selectedIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // We need the WRITE_SETTINGS permission
                        final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /** Set the "current time" field in the playback progress area */
    private void setCurrentTimeText(final String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void applyThemeColor(final int colorInt) {
        // 0xffffffff is opaque white, which onCreate passes as Color.WHITE; it means use the
        // toolbar theme's text colour. Without a toolbar theme the primary colour keeps its
        // earlier value, the translucent white from the field initialiser on the first call.
        if (colorInt == 0xffffffff) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            primaryColor = colorInt;
        }
        // The secondary colour is an inactive variant of the primary one taken from the toolbar
        // theme; without a theme it simply equals the primary colour.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        // Each control is tinted only if it exists in the current layout. Play, pause, previous,
        // next and both time labels use the primary colour.
        final ImageView pb = (ImageView) findViewById(R.id.play);
        if (pb != null) {
            pb.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView pb2 = (ImageView) findViewById(R.id.pause);
        if (pb2 != null) {
            pb2.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView tb = (TextView) findViewById(R.id.track_title);
        if (tb != null) {
            tb.setTextColor(primaryColor);
        }
        final TextView ti = (TextView) findViewById(R.id.time_current);
        if (ti != null) {
            ti.setTextColor(primaryColor);
        }
        final ImageView iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView iv2 = (ImageView) findViewById(R.id.next);
        if (iv2 != null) {
            iv2.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the secondary tint; updateShuffleIcon and updateRepeatIcon
        // later retint them to primary when their mode is on.
        final ImageView as = (ImageView) findViewById(R.id.indicator_shuffle);
        if (as != null) {
            as.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView ar = (ImageView) findViewById(R.id.indicator_repeat);
        if (ar != null) {
            ar.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView tt = (TextView) findViewById(R.id.time_total);
        if (tt != null) {
            tt.setTextColor(primaryColor);
        }
    }

    /** Set existing file as a ringtone, notification, or alarm */
    private void setAsSound(final int selectedIndex, final int type) {
        // Make sure we can access the SD card.
        final String state = Environment.getExternalStorageState();

        // Checks run in order: storage mounted, a playlist, a valid row, not a live stream, and
        // for ringtones a phone radio; each failure shows its own long toast. On success the item,
        // the playlist folder and the RingtoneManager type go to SetRingtoneService, whose result
        // broadcasts reach SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    audioItem = playlist.getItem(selectedIndex);
                }
                if (audioItem != null) {
                    // getSoundTypeName is only reached with the three RingtoneManager types the
                    // callers pass; any other type would throw there.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /** Update the show track title text for the currently playing track. **/
    private void setTrackTitle(final String newTitleText) {
        // The text is stored even when no view is found, so onSaveInstanceState keeps it and the
        // receivers can compare against it.
        statusText = newTitleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitleText);
        }
    }

    /** Play the specified track index */
    private void playTrack(int index) {
        // The activity's current index moves first so the adapter and later saves agree with the
        // new track. The item is read through the adapter, so recyclerView must exist and hold an
        // adapter; with no item or no service reference nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);

            // startService with the play action and the row index makes the service play that row
            // and keeps it running independently of the binding.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(intent);
            // updateSeekBar only sets the title when this reference is null, so clearing it makes
            // the next update take the new now-playing text from the service.
            trackTitleView = null;
            // With a reference but no live binding, as after onServiceDisconnected, the same
            // intent is used to bind again; the connection callback then runs updateSeekBar. When
            // bound, the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /** Get friendly name of the ringtone type */
    private String getSoundTypeName(int ringtoneType) {
        // Any value other than the three RingtoneManager sound types throws
        // IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /** Get the event name for logging events */
    private static String getEventName() {
        // "Audio" lower-cased gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Expand the playlist */
    private void expandPlaylist() {
        // Unlike onCreate's direct build, this expander gets no tracks; it is published as the
        // manager's current playlist while the track resource ids travel as extras. The mode
        // fields come from preferences so the expanded list starts with the saved shuffle and
        // repeat settings.
        final Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180307_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180307/playlist_555936_531164_180307";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio180307_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180307_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180307_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180307_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180307_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180307_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager is asked to save the result itself, which is why
        // the PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status, or until onStop hides it.
        showRefreshItem();
    }

    /** Refresh the playlist view */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created on the first call only; later calls swap in the current
            // playlist so the RecyclerView keeps its adapter and scroll state.
            if (recyclerView.getAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                                    this,
                                                                    this,
                                                                    playlist,
                                                                    com.mivorio.dev531164.app555936.R.layout.audio_list_row_audio180307);
                recyclerView.setAdapter(adapter);
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the row saved under listIndex by savePlaybackState in the activity's own
            // preferences, row 0 if none was saved.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Autostart for a freshly loaded list: track 0 plays only when the service is stopped,
            // or paused on a different playlist, so a paused session of this same list is not
            // restarted. The flag is cleared so this happens once.
            if (pendingPlaylistRefresh && this.playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                boolean isPlaying = this.playlist.isSamePlaylist(sp);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /** The global app preferences for this activity. */
    private SharedPreferences getPlayerPrefs() {
        // A named preferences file for shuffle and repeat modes, separate from getPreferences,
        // which holds this activity's list position and player state.
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /** Get the repeat mode. */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode wins, defaulting to OFF when nothing was saved; the playlist, the
        // service and OFF are fallbacks used only when no preferences object is returned.
        Playlist.RepeatMode pm = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            pm = Playlist.RepeatMode.valueOf(s);
        }
        if (pm == null) {
            if (playlist != null) {
                pm = playlist.repeatMode;
            }
            else if (audioService != null) {
                pm = audioService.getRepeatMode();
            }
            else {
                pm = Playlist.RepeatMode.OFF;
            }
        }
        return pm;
    }

    /** Get the shuffle mode. */
    private Playlist.ShuffleMode getShuffleMode() {
        // Mirrors getRepeatMode: the stored value under PLAYLIST_MODE wins with SEQUENTIAL as its
        // default, and the later fallbacks apply only without a preferences object.
        Playlist.ShuffleMode pm = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            pm = Playlist.ShuffleMode.valueOf(s);
        }
        if (pm == null) {
            if (playlist != null) {
                pm = playlist.shuffleMode;
            }
            else if (audioService != null) {
                pm = audioService.getShuffleMode();
            }
            else {
                pm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return pm;
    }

    /** Save the list position and playback state */
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists, because the list position is required
        // for the write.
        final LinearLayoutManager llm = this.layoutManager;
        if (llm != null) {
            // -1 means no row is fully visible, e.g. an empty list or one taller row, and is
            // stored as 0 so refreshPlaylistView scrolls to the top.
            int index = llm.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsWriter = prefs.edit();
                if (prefsWriter != null) {
                    prefsWriter.putInt("listIndex", index);
                    // With a playlist, its player state is stored by enum name along with its
                    // current index, which may be -1 when no track is selected.
                    if (playlist != null) {
                        prefsWriter.putString("playerState", playlist.playerState.name());
                        int playingIndex = playlist.getCurrentIndex();
                        prefsWriter.putInt("currentTrack", playingIndex);
                    }
                    prefsWriter.commit();
                }
            }
        }
    }

    /** Get whether this activity is currently in "playlist mode" */
    private boolean isPlayingPlaylist() {
        // The test behind most UI updates: true only when the service exists and holds the same
        // playlist as this activity by isSamePlaylist. Broadcasts, the seek bar and the previous
        // and next buttons all behave differently when it is false.
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so the runtime
        // check is only needed from Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, as on devices
        // without a phone radio, gives false and hides or refuses the ringtone option.
        boolean telephony = true;

        final TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null) {
            telephony = (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return telephony;
    }

    private void showRefreshItem() {
        // With the menu item present, its action view becomes the progress layout. Without it the
        // request is only recorded, and onCreateOptionsMenu calls this again after finding the
        // item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void hideRefreshItem() {
        // Restores the plain refresh icon and clears the recorded request, so a later menu
        // creation does not start the spinner again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * For updating and controlling the audio progress bar
     */
    private void updateSeekBar() {
        // Set up the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is enabled only while the service plays this activity's playlist; for any
        // other list it is disabled and left as it is.
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the service's duration, so positions from getPosition and
                    // seekTo share one scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when no title view is cached, which
                    // playTrack and onStop arrange by clearing the reference.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the bar and label show
                    // zero; the same rule applies to the duration below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // The progress updater is scheduled one second later only while playing; it
                    // reschedules itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while this list is the service's; the time
                // label follows the thumb in both cases so the drag shows its target time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Brings the play/pause pair in line with the service each time the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Save the default playlist */
    private void savePlaylist() {
        // The manager saves whatever is published as its current playlist, so the activity's list
        // must be set before the SAVE intent is sent. The PLAYLIST_SAVED reply needs no handling.
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.action.SAVE", null, this, Audio180307_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180307_playlist.json");
        Audio180307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Background thread task for ensuring the playlist and cache state are in sync */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute, as cacheConnection does; doInBackground reads the activity's
         * playlist and both services through it from the worker thread.
         */
        Audio180307 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Walks every playlist row and brings the cache service's record for it in line with
            // the files on disk and the player's state, reporting whether any record was touched
            // so onPostExecute can redraw.
            boolean changed = false;
            if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
                if (acs != null) {
                    // A readable storage allows cached entries to be kept when their file exists;
                    // a writable one allows queued downloads to start.
                    final boolean autoDeleteCache = NetworkUtils.isStorageReadable();
                    final boolean autoDownloadCache = NetworkUtils.isStorageWritable();
                    if (activity.audioService != null) {
                        boolean matchPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // When the service plays another playlist, the empty item stands in for
                        // its track, and matchPlaylist being false keeps every row out of the
                        // state sync below.
                        AudioItem serviceTrack = matchPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        final int count = activity.playlist.size();
                        // The cancel check in the loop condition lets onStop end a long walk
                        // early; onPostExecute then skips the redraw.
                        for (int i = 0; i < count && !isCancelled(); ++i) {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String audioUrl = audioItem.url;
                                boolean sameTrack = audioItem.isSameTrack(serviceTrack);
                                if (acs.contains(audioUrl)) {
                                    // Drop downloaded entries whose file should not be kept
                                    final CacheItem cacheItem = acs.getItem(audioUrl);
                                    // A cached flag is cleared when storage cannot be read or the
                                    // file is gone; e.g. a row whose downloaded file was deleted
                                    // becomes uncached and is marked changed.
                                    if (cacheItem.cached && (!autoDeleteCache || !activity.shouldKeepCached(acs, audioUrl))) {
                                        acs.setCached(audioUrl, false);
                                        changed = true;
                                    }
                                    // Clean up the icons
                                    final CacheItem.CacheState cs = cacheItem.state;
                                    // Queued entries are handed to the downloader only when
                                    // storage is writable and the item is a downloadable non-live
                                    // track.
                                    if (autoDownloadCache && cs == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            acs.download(audioItem.url, false, false);
                                        }
                                    }
                                    else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark left on any row other than
                                        // the service's current track of this list is reset to
                                        // STOPPED.
                                        if (!matchPlaylist || !sameTrack) {
                                            acs.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // Sync up the service state to the cache state
                                if (matchPlaylist && sameTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            acs.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else {
                                            acs.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        acs.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Without the audio service only the cached-file check runs; playback
                        // marks are left alone.
                        final int count = activity.playlist.size();
                        for (int i = 0; i < count && !isCancelled(); ++i) {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String audioUrl = audioItem.url;
                                if (acs.contains(audioUrl)) {
                                    // Drop downloaded entries whose file should not be kept
                                    final CacheItem cacheItem = acs.getItem(audioUrl);
                                    if (cacheItem.cached && (!autoDeleteCache || !activity.shouldKeepCached(acs, audioUrl))) {
                                        acs.setCached(audioUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task's generic types are all Object; onPostExecute
            // casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object doInBackgroundResult) {
            final Boolean changed = (Boolean) doInBackgroundResult;
            // Runs on the UI thread; the adapter is redrawn in full only when something changed
            // and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another list's playback never touches these controls.
            boolean isPlaying = isPlayingPlaylist();
            if (isPlaying) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                    switch (ps) {
                    // The state arrives as an enum name and is converted with valueOf, which
                    // throws for an unknown or missing name.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // A preparing track already counts as playing for the buttons. The blink
                        // is stopped and the label forced visible because the blink may have left
                        // it hidden.
                        updatePlayPauseButtons(true);
                        if (Audio180307.this.blinkTimer != null && Audio180307.this.currentTimeView != null) {
                            Audio180307.this.blinkTimer.stop();
                            Audio180307.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        Audio180307.this.updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (Audio180307.this.blinkTimer != null && Audio180307.this.currentTimeView != null) {
                            Audio180307.this.blinkTimer.stop();
                            Audio180307.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing starts the blinking time label; the other states stop it and make
                    // the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio180307.this.blinkTimer != null) {
                            Audio180307.this.blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (Audio180307.this.blinkTimer != null && Audio180307.this.currentTimeView != null) {
                            Audio180307.this.blinkTimer.stop();
                            Audio180307.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows the no_track
                        // text, which is left in place.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    // Rows show playback state, so the whole list is redrawn after each state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the current time text
                    if (seekBar != null) {
                        // Position updates move the bar and label without going through the
                        // service, and only while the bar exists.
                        int pos = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the service is stopped other text is
                    // replaced by an empty title unless the no_track text is already shown,
                    // matching the Stopped branch above.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this point; TRACK_CHANGED matches none of the
                    // branches. A null message leaves the title unchanged.
                    String error = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the previous list:
                // the service gets the new one if it had none or held the old version of this
                // playlist.
                boolean playAfterLoading = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes come from preferences and overwrite whatever the loaded file carried, so
                // the user's last choice survives reloads.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio180307_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced before the rows are rebuilt so the
                    // current index is settled, then the icons, then the save, and only afterwards
                    // the service takes the list if playAfterLoading.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager, now carrying the preference
                    // modes.
                    savePlaylist();
                    if (playAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // If the service was already paused on this list before the activity caught
                    // up, the time label starts blinking.
                    if (audioService != null && Audio180307.this.isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the file, so the list is rebuilt from the resource
                // arrays.
                Audio180307.this.expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, minus the save, since the expand request
                // asked the manager to save; the spinner is hidden even when no new list is
                // available.
                boolean playAfterLoading = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio180307_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses and a missing
                // status are ignored, and valueOf throws on an unknown name.
                final String statusString = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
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
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /* BEGIN ABSTRACT METHOD IMPLEMENTATIONS (from MivorioActivity) */

    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180307_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /* END ABSTRACT METHOD IMPLEMENTATIONS */

    @Override
    protected final void applyThemeColors(final int backgroundColor, final int themeColor) {

        // Opaque white means keep the controls' own background; any other colour is stored and
        // painted on the controls bar if it exists.
        if (backgroundColor != 0xffffffff) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColor(themeColor);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // Each entry's group id names the action and its item id carries the row index, which
        // onContextItemSelected reads back. Rows outside the playlist get no entries.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row has an item; without one the header
                    // falls back to a generic title.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The sound entries appear only when their flags are set, and the ringtone also
                // needs a phone radio.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int pos) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getString(R.string.Audio180307_activity_title);
            AnalyticsHelper.logLabeledEvent(getActivityType(), "Play", "Audio180307");
        }
    }

    /* END OF PlaylistAdapter.ItemClickListener METHODS */

    /** Activity result */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen started by requestSettingsPermission. If the
        // permission is now held and a request is still waiting, the chain moves on to the storage
        // permission; otherwise the request is dropped. Other codes only go to super.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        // User granted permission.  See if we can also write to storage.
                        requestStoragePermission(pendingRequestType, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** This is our handler for the phone/back button */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Handle click events for buttons and images  */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and plays its current index, 0
                // without a list; without a service reference the button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio180307_activity_title);
                    AnalyticsHelper.logLabeledEvent(getActivityType(), "Play", "Audio180307");
                }
            } else if (id == R.id.pause) {
                // Pause and stop act on whatever the service is playing, even if it is another
                // playlist.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this list is playing, previous and next go through the service; otherwise
                // only the activity's current index moves and the rows redraw, with no playback.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so it always flips
                // what getShuffleMode reports.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, one track, all tracks, then back to OFF, with a toast for
                // each step.
                switch (getRepeatMode()) {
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
     * Callback for when a context menu item has been selected
     *
     * @param item
     *            The menu item selected
     *
     * @return Whether the selection was handled
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;

        // The item id is the track index set in onCreateItemContextMenu. An id of -1 and unknown groups
        // go to the superclass.
        int index = item.getItemId();
        // The item id is the row index set in onCreateItemContextMenu.
        if (index != -1) {
            switch (item.getGroupId()) {

            // Without write-settings access the settings screen comes first and then chains to the
            // storage check; setAsSound only runs once both are granted. The selection counts as
            // handled even when the feature is off.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestSettingsPermission(1, index);
                    }
                }
                handled = true;
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestSettingsPermission(2, index);
                    }
                }
                handled = true;
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestSettingsPermission(3, index);
                    }
                }
                handled = true;
                break;

            // Sharing uses the row's own item, not the playing track, and shows a toast when there
            // is no list or no item.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackName = buildListeningText(audioItem);
                            if(trackName.length() == 0) {
                                // The fallback passes the selectedIndex field, -1 unless set
                                // elsewhere, rather than the menu's row index.
                                trackName = getString(R.string.listening_to, StationNameResolver.resolve(this, selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;

            case 6:
                {
                    if (playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked in pendingTrackInfoItem because showDialog(3)
                            // leads to onPrepareDialog, which reads it there and starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                }
                break;

            case 11:
                // Play current playlist from cache
                {
                    // Only downloadable, non-live items are downloaded; this group passes true as
                    // the last argument of download, or the AUTOPLAY extra set to true when the
                    // cache service is not bound and the request goes by intent.
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio180307_activity_title);
                            AnalyticsHelper.logLabeledEvent(getActivityType(), "Play", "Audio180307");
                        }
                    }
                    handled = true;
                }
                break;

            // Same as group 11 but with false as the last argument, or AUTOPLAY false in the
            // intent.
            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, false);
                        }
                        else {
                            final Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                handled = true;
                break;

            // Groups 14 and 15 both play the row as a normal click does.
            case 14:
                playTrack(index);
                getEventName();
                getString(R.string.Audio180307_activity_title);
                AnalyticsHelper.logLabeledEvent(getActivityType(), "Play", "Audio180307");
                handled = true;
                break;

            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio180307_activity_title);
                AnalyticsHelper.logLabeledEvent(getActivityType(), "Play", "Audio180307");
                handled = true;
                break;

            // Pause and stop are sent only when the row is the current track of the list the
            // service is playing; the resume flag is cleared first.
            case 16:
                handled = true;
                if (audioService != null && playlist != null) {
                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                handled = true;
                if (audioService != null && playlist != null) {
                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restart resets the stored progress; for the track currently playing it also seeks
            // the player to 0. Rows are redrawn only when something was reset.
            case 18:
                handled = true;
                if (audioService != null && playlist != null) {
                    boolean canUpdate = false;
                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        canUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        canUpdate = true;
                    }
                    if (canUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached copy through the bound service or, without one, by a DELETE
            // intent.
            case 19:
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        }
                        else {
                            final Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass so menus it adds keep working.
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180307_activity_title);

        // Inflates the controls layout into the stub. With the inflated id set to NO_ID, the
        // inflated view keeps the id from its own layout.
        ViewStub floatingStub = (ViewStub) findViewById(R.id.music_controls);
        if (floatingStub != null) {
            floatingStub.setLayoutResource(R.layout.music_controls);
            floatingStub.setInflatedId(View.NO_ID);
            View floatingView = floatingStub.inflate();
            if (floatingView == null) {
                floatingStub.setVisibility(View.GONE);
            }
        }

        // Every control uses this activity as its listener; onClick tells them apart by view id.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton aiButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (aiButton != null) {
            aiButton.setOnClickListener(this);
        }
        ImageButton riButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (riButton != null) {
            riButton.setOnClickListener(this);
        }

        // Set the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Set the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Restores the track-info dialog state, the title, the refresh flags and the expandable
        // flag saved by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            // Check whether we're recreating a previously destroyed instance
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a metadata fetch was running or the info dialog was open when the old
            // instance went away.
            restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        this.pendingPlaylistRefresh = false;
        // The playlist is only started here if the manager is not already loading or expanding; a
        // running job will answer through the receiver registered in onStart.
        if (!Audio180307_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180307_track_types, R.array.Audio180307_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load age limit is one day normally and zero when track info is being
                // restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // A list that cannot expand is built straight from the resource arrays and shown
                // at once, with no manager round-trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180307/playlist_555936_531164_180307";
                expander = expander.withTracks(this, R.array.Audio180307_track_files, R.array.Audio180307_track_titles, R.array.Audio180307_track_descriptions, R.array.Audio180307_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start still works out whether the refresh item is
            // needed; a restored one already has these flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180307_track_types, R.array.Audio180307_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio180307_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE is 0xffffffff, so the theme's toolbar text colour becomes the primary
        // colour.
        applyThemeColor(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // Dialog 3 is the indeterminate spinner shown while metadata loads. Cancelling it stops
        // the running task and discards the dialog; with no task the cancel only closes it.
        case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

        // Dialog 2 inflates the view that onPrepareDialog fills; both ways of closing it clear
        // showingTrackInfo so a later recreation does not reopen it.
        case 2:
            {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set; each
        // row is shown when its text is non-empty and hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show/hide the 'artist' row in the table
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    }
                    else {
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

                    // Show/hide the 'album' row in the table
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    }
                    else {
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

                    // Show/hide the 'year' row in the table
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    }
                    else {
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

                    // Show/hide the 'shoutcast' row in the table
                    View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutHeading != null) {
                            shoutHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutText != null) {
                            shoutText.setText(trackInfoShoutcast);
                            shoutText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutHeading != null) {
                            shoutHeading.setVisibility(View.GONE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.GONE);
                        }
                        if (shoutText != null) {
                            shoutText.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide the 'description' row in the table
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The scroll view should be set to the user's scroll position when they rotate the device.
                            // Simply use the post() function to execute this after a layout pass has been done.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the metadata fetch for the parked item; the result arrives
            // through a callback that ends in dialog 2.
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if(pendingItem != null) {
                // Live streams ask the network for stream statistics unless this URL already
                // failed, in which case the dialog opens at once with empty metadata.
                if(pendingItem.type.isLiveStream()) {
                    // From an internet stream
                    if (isNewTrackInfo(pendingItem.url)) {
                        this.pendingTrackInfoItem = pendingItem;
                        RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(final TrackMetadata2 info) {
                                showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // This stream is not asked again; the info shows with empty
                                // metadata.
                                lastBadTrackInfoHtml = url;
                                showTrackInfo(pendingItem, TrackMetadata2.empty());
                            }
                        };
                        // The task is kept in trackInfoTask so the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        trackInfoTask = new RemoteTrackInfoTask2(callback);
                        String[] args = { pendingItem.url };
                        ((RemoteTrackInfoTask2)trackInfoTask).execute(args);
                    }
                    else {
                        showTrackInfo(pendingItem, TrackMetadata2.empty());
                    }
                }
                else {
                    // From the local file system
                    this.pendingTrackInfoItem = pendingItem;
                    // Local and remote files share one listener that fills title, album, artist
                    // and year from tags and opens dialog 2 on the UI thread.
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata info) {
                            // Without tags the title is the item's and no artist, album or year
                            // shows.
                            final String title = info != null ? info.title : null;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                    // An empty tag title falls back to the playlist title; with no
                                    // metadata object the album, artist and year rows are hidden.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : pendingItem.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    if (pendingItem.isAsset()) {
                        // Asset file
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set;
                            // folder "music" and URL "a.mp3" give "music/a.mp3".
                            String filename = pendingItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the info
                            // dialog opens with the item's own details.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(pendingItem, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote file on the internet
                        trackInfoTask = new RemoteTrackInfoTask(callback);
                        // Non-asset files are read from their URL by the remote task, with the
                        // same listener.
                        String[] args = {pendingItem.url};
                        ((RemoteTrackInfoTask)trackInfoTask).execute(args);
                    }
                }
            }
            else {
                // Without an item the spinner is removed on the next UI pass and an analytics
                // event records the failure.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent(getActivityType(),
                                                 "Show Track Info",
                                                 "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed it is always shown as an action with its icon; otherwise the
        // entry is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; its reference is stored so the
        // spinner can be set on it, and a spinner requested earlier is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch so its callback does not open dialogs for a destroyed
        // activity, and drops the service reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Callback for when something in the actionbar or options menu have been
     * selected
     *
     * @param item
     *            The menu item selected
     *
     * @return Whether the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

        // Refresh first saves the list position so the rebuilt list can scroll back to it, then
        // re-expands from resources.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio180307_activity_title);
            AnalyticsHelper.logLabeledEvent(getActivityType(), "Refresh", "Audio180307");
            AnalyticsHelper.trackGoogleEvent(getActivityType(), "Refresh", null);
            handled = true;
            break;

        case R.id.goto_current_track:
            PlaylistAdapter.scrollToCurrentTrack(this, isPlayingPlaylist(), audioService, layoutManager);
            handled = true;
            break;

        // Sharing from the menu prefers the service's now-playing text while a track is prepared,
        // then the current item of the activity's list, and finally a generic text with the
        // station name.
        case R.id.share:
            handled = true;
            String trackName = "";

            // If there is something playing try to build the play/listen text
            if (audioService != null && audioService.isPrepared()) {

                // Add the track title
                trackName = audioService.getNowPlayingText();
                // The no_track placeholder is not shared; a real title such as "Tune" becomes the
                // listening_to text built from it.
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    trackName = getString(R.string.listening_to, trackName);
                }
                else {
                    trackName = "";
                }

                // Add the item's link, if it has one
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.shouldShareUrl()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += audioItem.url;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackName = buildListeningText(playlist.getCurrentItem());
            }

            //  If no track is playing or if it has an invalid title, use generic "listening to
            // this app" title
            if(trackName.length() == 0) {
                // Also used when the service has no usable title and its item has no shareable
                // URL.
                trackName = getString(R.string.listening_to, StationNameResolver.resolve(this, selectedIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(shareIntent);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // handled stays false for the shuffle items, so super.onOptionsItemSelected also receives
        // them.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat changes count as handled only when there is a playlist; without one nothing
        // changes and super gets the item.
        case R.id.repeat_mode_off:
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
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The list position and player state are saved on every pause.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                // Checks the submenu entries that match the stored modes each time the menu opens.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                                  : R.id.shuffle_mode_on;
                MenuItem subMi = sub.findItem(itemId);
                if (subMi != null) {
                    subMi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode pm = getRepeatMode();
                int itemId;
                switch (pm) {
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
                MenuItem subMi = sub.findItem(itemId);
                if (subMi != null) {
                    subMi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission; a grant sets the stored row as that
        // sound, a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted permission.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted permission.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted permission.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, so a later grant cannot act on an old
        // row.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded after a restart: an EXPANDED status triggers a new
        // expansion, a SAVED status a load of the file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio180307_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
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
        // The item whose info was being fetched is saved so onCreate can mark the info as
        // restoring and the dialog can resume.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll position is read from the live view only while the info dialog
        // is showing.
        if (showingTrackInfo) {
            // Save the scroll position of the description text box
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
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
        // The spinner and refresh flags are saved so the restored menu appears in the same state.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from the stored preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with the START action unless a binding already exists or is
        // pending; the connection callback finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop always unbinds it, keeping the two
        // calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered once per start; onStop unregisters them and sets
        // them back to null so the next start registers fresh ones.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before the service connects, so the bar is usually disabled here;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio180307_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled so it stops its loop and skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The player is unbound only if bound; both flags are cleared so onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the view references makes the setters look the views up again after restart.
        trackTitleView = null;
        seekBar = null;
        // The blink is stopped and the label forced visible so it is not left hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /* START OF ServiceConnection INTERFACES */

    /** Class for interacting with the main interface of the service */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The binder holds a reference to the running service, which is kept in audioService
            // for direct calls.
            ServiceBinder binder = (ServiceBinder) localBinder;
            audioService = (AudioService) (binder.serviceReference.get());

            serviceBound = true;

            // With the service known, the bar, the title and the play/pause buttons are set from
            // its live state.
            updateSeekBar();

            // Blink the current time if the service is paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service already paused when the activity connects gets the blinking label at
                // once.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                // A service without a list, or with an empty one, takes the activity's list; if it
                // already plays this playlist, the activity adopts the service's object so both
                // share one index and state, and the adapter shows it.
                final Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // No service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // Autostart waiting for the service: track 0 plays once the list and the service
                // are both present.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Icons follow the stored modes after the connection.
            Audio180307.this.updateShuffleIcon(Audio180307.this.getShuffleMode());
            Audio180307.this.updateRepeatIcon(Audio180307.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, which lets playTrack
            // bind again.
            serviceBound = false;
        }
    };

    /** Class for interacting with the cache service interface of the service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder) localBinder;
            // The cache service reference comes from the same kind of binder as the audio service.
            audioCacheService = (AudioCacheService) (binder.serviceReference.get());

            cacheServiceBound = true;

            // Load the cache file
            audioCacheService.queueSave("Audio180307_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio180307.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The disconnect clears the bound flag and the loader reference.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /** Blinks the current time while playback is paused */
    final private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible; blinkVisible starts
            // false, so the first tick hides it.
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

    /** Progress updater that updates every so often */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once per tick and writes the position to the bar and label.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means no position, shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules itself every second only while playing, so pausing or stopping
                    // ends the chain until updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
