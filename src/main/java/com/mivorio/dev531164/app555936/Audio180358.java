/*
 * Shows a list of audio tracks and drives a separately running playback service through
 * start-service intents carrying action strings. The track list comes either straight from
 * resource arrays or from a playlist manager service that loads or expands it and answers by
 * broadcast. In onStart the activity binds the playback and cache services and registers its
 * receivers, and onStop releases them. The binding callbacks hand the activity's playlist to the
 * player and start a background task that reconciles cache states. Shuffle and repeat modes
 * persist in shared preferences and are applied to both the local and the service playlists. Track
 * info goes through a progress dialog (id 3) that starts a loader, then a result dialog (id 2),
 * and their fields survive recreation through the saved state bundle.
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

/**
 * Activity that lists the module's audio tracks and controls their playback.
 */
public class Audio180358 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and written back to the view in onCreate. It is also compared with the
     * no-track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Holds the controls' background only after applyThemeColors receives a value other than -1;
     * until then it keeps the field default of zero.
     */
    private int backgroundColor;

    /**
     * Starts at -1 and is handed to StationNameResolver to build a fallback share text when the
     * text built from the track is empty.
     */
    int currentTrackIndex = -1;
    /**
     * A ringtone request parked across the confirmation dialog, the runtime permission prompt and
     * the system write-settings screen. Type 1 is ringtone, 2 is notification and 3 is alarm, and
     * -1 in either field means nothing is pending. Every path that finishes, refuses or cancels
     * the request resets both fields together.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean initialized = true;
    /**
     * Static, so one ad helper is shared by every instance of this activity; shouldShowAds asks
     * it.
     */
    private static MivorioActivity.AdHelper adController = new MivorioActivity.AdHelper();

    /**
     * Reused so that a new message replaces the text of the toast already on screen instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Both colors start as a mostly opaque white and are replaced by applyTheme in onCreate.
     * accentColor tints the active controls and the times; inactiveColor tints the shuffle and
     * repeat indicators while their mode is off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * audioServiceBound flips in the playback connection callbacks. bindingStarted is set as soon
     * as bindService is called, so onStart and playTrack do not bind a second time while the first
     * connection is still pending. onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound;
    private boolean bindingStarted = false;

    /**
     * Switches that decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With these values the ringtone, notification and alarm
     * entries are not offered, while share is offered in the row menu and the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate loads a saved playlist, whether onStop saves and whether onRestart reloads, and it
     * survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that startRefreshAnimation ran before the refresh menu item existed.
     * onCreateOptionsMenu checks it and starts the spinner once the item is found; it is also
     * saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, track 0 is played by whichever comes first: the playback connection or a playlist
     * view refresh with a bound service. It is cleared afterwards, and onCreate sets it false.
     */
    private boolean pendingAutoPlay;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and saved in the bundle.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen. It is set just before
     * showDialog(2), cleared by the dialog's OK button or by cancel, and saved so a recreated
     * activity shows the dialog again.
     */
    boolean showingTrackInfo;
    private AudioService audioService;

    private AudioCacheService audioCacheService;
    private CacheListener pendingCacheSync;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The activity's own track list. When onServiceConnected finds the service holding the same
     * playlist, this field then points at the service's object, so index and mode changes are
     * shared with the player.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper;
     * loader callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Display rotation read once in onCreate; stays -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Refreshes the seek bar and current time once a second from the service position, and a
     * position of -1 shows 0:00. The runnable posts itself again only while the service reports
     * playing, so the chain ends by itself after pause or stop; updateSeekBar starts a new one.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    hasNotificationControls();
                }
            }
        }
    };

    // Blinks the current time while playback is paused
    private RepeatingTask blinkRunnable = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run flips the time view. blinkVisible starts false, so the first run hides
                // the time and the next shows it; stopBlinking and onStop set it visible again so
                // it is not left hidden.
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

    private boolean blinkVisible = false;
    private MenuItem refreshItem;
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs when the playback service binds. It takes the service object from the binder's
     * reference, refreshes the seek bar, resumes blinking if the player is paused, reconciles
     * playlists and redraws the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            updateSeekBar();
            hasNotificationControls();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Check for changed play list
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Three cases. A service with no playlist or an empty one receives this activity's
                // list. A service holding the same playlist has its instance adopted here and
                // given to the adapter, so rows reflect the live index. Any other playlist in the
                // service is left playing untouched.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(isCacheMonitoringEnabled());
                }
                else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setShouldResume(isCacheMonitoringEnabled());
                        isCacheMonitoringEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                isCacheMonitoringEnabled();

                // An autoplay requested before the service was bound is carried out here, once,
                // starting at track 0.
                if (pendingAutoPlay) {
                    Audio180358.this.playTrack(0);
                    pendingAutoPlay = false;
                }

            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It keeps the service object, queues a save of its state
     * to the named data file and starts a CacheSyncTask to bring the row states in line with the
     * player and the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueSave("Audio180358_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and both services through this field, so it
            // must be set before execute.
            cacheSyncTask.activity = Audio180358.this;
            cacheSyncTask.execute();
            isCacheMonitoringEnabled();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A pending cache sync listener is dropped along with the connection.
            pendingCacheSync = null;
            isCacheMonitoringEnabled();
        }
    };

    /**
     * Builds the share sentence for an item inside the listening_to format string. A non-empty
     * title gets a parenthesised, comma-separated list of whichever of artist, album and year are
     * present, then the URL if the item asks for it. Example: title "Song", artist "Band", no
     * album and year "1999" give "Song (Band, 1999)". With no title the URL is used, and a null
     * item or an empty URL leaves an empty title inside the format.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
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
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // shouldShareUrl decides whether the URL follows the text, separated by one space.
                if (item.shouldShareUrl()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.url;
                }
            }
            else {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                    title = item.url;
                else
                    title = "";
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the playlist manager service to load the user's saved playlist file, passing maxAge in
     * milliseconds. onCreate passes one day, or zero while a track info dialog is being restored,
     * and onRestart passes one day. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * in PlaylistManagerReceiver, which expands the resources in the second case.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.action.LOAD", null, this, Audio180358_PlaylistManager.class);

        // Set the file name for the user's playlist
        //
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180358_playlist.json");

        // Set the max age...
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }
    /**
     * Texts for the sections of the track info dialog. They are filled by setTrackInfo or by the
     * TrackMetadata overload of showTrackInfoDialog, read by onPrepareDialog and kept across
     * recreation in the bundle; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * TrackMetadata2.empty() is compared by reference, so only that shared instance and null mean
     * no metadata. With metadata, a non-empty stream title goes under the item title after one
     * blank line, and the listener lines are built. Artist, album and year are always cleared, so
     * those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            // The platform line separator joins the stream title to the item title and separates
            // the status lines.
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Check liveStream status...
            //
            String status = metadata.online != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            // Example: online, 12 current and 9 unique listeners, peak 40, max 100 and bitrate 128
            // give five lines: the online status string, then the current, peak, max and bitrate
            // strings filled with those numbers.
            trackInfoShoutcast = status + lineSep +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Vertical scroll of the info dialog's scroll view. It is reset to 0 for new info, captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched, non-null while progress dialog 3 is pending. It is
     * saved as a parcelable so a recreated activity can restart the fetch, and it is cleared when
     * the result arrives or the fetch is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running loader; cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    Cancelable trackInfoTask;

    /**
     * Finishes a live-stream info request. The pending fields are cleared at once, so a save from
     * now on records no pending fetch. The dialog swap is posted to the main thread: progress
     * dialog 3 is removed, the info fields are filled and dialog 2 is shown with its scroll reset.
     * The analytics label depends on whether the URL differs from the last one recorded as giving
     * no metadata.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of only hiding it, so the
                    // next showDialog(3) creates a fresh one and runs onPrepareDialog again, which
                    // starts a new loader.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewInvalidHtml(item.url)) {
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
     * artist, album and year from the tags. A null result leaves those three blank.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike the stream overload, the title here is the item title alone and the
                    // status section is always cleared.
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoArtist = (metadata != null) ? metadata.artist : "";
                    trackInfoAlbum = (metadata != null) ? metadata.album : "";
                    trackInfoYear = (metadata != null) ? metadata.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                }
            });
        }
    }

    /**
     * Updates the shuffle button. SHUFFLE keeps whatever drawable the button has and tints it with
     * the accent; SEQUENTIAL and any other mode reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, refreshes the indicator,
     * persists the mode name under PLAYLIST_MODE and shows message if it is non-empty. Switching
     * to SHUFFLE reorders the local list at once.
     */
    private void changeShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is reshuffled only when hasSameOrder reports that its order differs
            // from the local list, and with no local list it is reshuffled in every case.
            // Switching to SEQUENTIAL sets the mode but does not reorder either list here.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat button. ONE_TRACK shows the repeat-one drawable in the accent color,
     * ALL_TRACKS the plain repeat drawable in the accent color, and OFF or any other mode the
     * plain drawable in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on the local list, refreshes the indicator,
     * persists the name under REPEAT_MODE and shows message if it is non-empty. Options menu items
     * pass null, so they change the mode without a toast.
     */
    private void changeRepeatMode(Playlist.RepeatMode mode, String message) {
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
     * URL of the last live stream whose status page gave no metadata. It is volatile because a
     * loader callback writes it while the main thread reads it, and it is saved in the bundle.
     */
    volatile String lastInvalidHtml;

    /**
     * True for any non-null URL other than the recorded one, so a stream that already gave no
     * metadata is not fetched again and its info shows without a status section.
     */
    private boolean isNewInvalidHtml(String html) {
        return html != null && !html.equals(lastInvalidHtml);
    }

    /**
     * Both buttons report to okListener, which tells them apart by the button constant;
     * cancelListener runs when the dialog is dismissed with back or a tap outside.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service is on this playlist;
     * otherwise the reverse. Each button view is looked up on first use and then kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = (playing && isPlayingThisPlaylist()) ? true : false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A URI counts as cached when the file at the cache service's path for it exists. With no
     * bound cache service, or a null or empty URI, the answer is false.
     */
    private boolean isCachedFile(String uri) {
        boolean cached = false;

        if (audioCacheService != null && uri != null && uri.length() > 0) {
            File file = new File(audioCacheService.getPath(uri));
            cached = file.exists();
        }

        return cached;
    }

    /**
     * Second step of setting a ringtone. The request is parked in the pending fields first,
     * because the permission result arrives later in onRequestPermissionsResult, where request
     * doubles as the request code. Without WRITE_EXTERNAL_STORAGE the user sees either an
     * explanation first or the system prompt directly. With the permission held, the tone is set
     * at once and the pending fields are cleared.
     */
    private void requestStoragePermissionAndSet(int request, int index) {
        pendingRequestType = request;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio180358.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio180358.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);

                // The result is delivered to onRequestPermissionsResult()
            }
        }
        else {
            // Maps the request type to a ringtone type: 1 is ringtone, 2 is notification and 3 is
            // alarm. Any other value sets nothing.
            switch (request) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the service's place. If
     * the service's list differs from the local one and is not the same playlist, the service is
     * left alone. For the same playlist, the current track is found in the new list by the
     * service's index if it still points at the playing item, else by the item itself, else by its
     * URL. Example: the service at index 3 plays X, and X now sits at 5, so index 5 becomes
     * current.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginComparison();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Find the service's current track in the new list
                    int index = serviceList.getCurrentIndex();
                    // The index is trusted only when it is valid and the item there is the track
                    // the service reports as current.
                    if (index == -1 || !AudioItem.sameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A -1 or out-of-range index leaves the new list's own current index in place.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list takes over the player's state, so the rows and the saved state
                // match the service. When the service has no list, newList is handed over without
                // these steps.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio180358.this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Delegates to TimeFormatter; callers show "0:00" themselves for unknown positions.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Used when this app may not yet change system settings. After the user agrees, the system's
     * write-settings screen for this package opens with request code 50. onActivityResult then
     * continues the parked request if the permission has been given.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        pendingRequestType = request;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets accentColor and inactiveColor and tints the player controls. -1 takes the text color of
     * the toolbar theme; when no toolbar theme attribute is found, the previous accent stays. The
     * inactive color starts equal to the accent and is derived from it through ThemeUtils when a
     * toolbar theme exists.
     */
    private void applyTheme(int accentColor) {

        // -1 means: take the accent color from the toolbar theme
        if (accentColor == -1) {
            int parent = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (parent != 0)
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, parent));
        }
        else {
            this.accentColor = accentColor;
        }

        this.inactiveColor = this.accentColor;

        int parent = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (parent != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, parent), this.accentColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.accentColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.accentColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.accentColor);
    }

    /**
     * Checks, in order, that external storage is mounted, that the index names an item, that the
     * item is not a live stream and, for ringtones, that the device has a cellular radio. The
     * first failure shows a long toast. When all checks pass, SetRingtoneService receives the
     * item, the playlist folder and the ringtone type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // We can't write audio files when the SD card has been (temporarily) removed.
            Toast toast = Toast.makeText(Audio180358.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast toast = Toast.makeText(Audio180358.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                    toast.show();
                }
                else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(Audio180358.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                }
                else {
                    Intent intent = new Intent(Audio180358.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast toast = Toast.makeText(Audio180358.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(Audio180358.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Makes index current locally and starts it in the playback service. The item is read from the
     * adapter, so nothing is sent when the list view has no adapter or the service is not bound.
     * The service gets the local playlist, no resume, and a play intent carrying the index.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio180358.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar look it up again and, since the
            // field is null, set the title from the service's now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind and the connection
            // callback refreshes the screen; otherwise the seek bar is refreshed now.
            if (!audioServiceBound) {
                bindingStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is updated even when the title view is absent, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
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
     * Fixed feature switches: seeking and now-playing text are on, while notification controls and
     * cache monitoring are off.
     */
    private static boolean isSeekEnabled() {
        return true;
    }

    private static boolean hasNotificationControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheMonitoringEnabled() {
        return false;
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A builder
     * with this activity's key, its saved shuffle and repeat modes and its class name is stored as
     * the manager's current playlist before the EXPAND intent is sent. The intent's extras name
     * the arrays and the file to save to afterwards. PLAYLIST_EXPANDED, or an ERROR whose status
     * is ERROR_EXPANDING, stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180358_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio180358/playlist_555936_531164_180358";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio180358_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the resource Ids for the track data...
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180358_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180358_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180358_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180358_track_types);

        // Set the file name for the user's playlist
        //
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180358_playlist.json");

        // Save after expansion
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list. The first call creates the adapter with the row
     * layout; later calls swap the list into the existing adapter. The scroll position saved by
     * saveListState is restored. A pending autoplay starts track 0 only when the service is
     * stopped, or is paused on another playlist, and it is cleared whether or not it played.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180358));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList) ) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes; the list position and player state
     * go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
    }

    private void stopBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The saved REPEAT_MODE wins, with OFF as the default when nothing is stored; valueOf throws
     * on a stored name that is not a constant. The fallbacks to the list, the service and OFF
     * apply only when no preference file is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rule for shuffle: the saved PLAYLIST_MODE or SEQUENTIAL, with the list, the service and
     * SEQUENTIAL as fallbacks only when no preference file is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Zeroes the seek bar and shows 0:00, looking the seek bar up when it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, for refreshPlaylistView
     * to scroll back to. It also saves the local list's player state name and current index.
     * Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service's playlist is the same playlist as the local one. It gates seeking,
     * forwarding of prev and next, the play/pause display and the handling of player broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device with no TelephonyManager is treated as having a radio; one that reports
     * PHONE_TYPE_NONE is not.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a progress view. When the menu is not built yet, the request
     * is remembered and replayed in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; start once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop drops it, and enables it only when
     * the bound service plays this playlist. With a prepared player its max, position, times and
     * title are filled and, while playing, the once-a-second progress runnable is posted; an
     * unprepared player shows 0. The change listener is installed on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it plays this playlist,
                        // while the time label follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Redraws both indicators from the saved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The manager reads the static current playlist, so it is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.action.SAVE", null, this, Audio180358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180358_playlist.json");
        Audio180358_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 for backgroundColor keeps the controls' background; accentColor goes to applyTheme, where
     * -1 means the toolbar theme color.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyTheme(accentColor);
    }

    /**
     * Builds a row's context menu. The group id selects the action and the item id carries the row
     * index, which onContextItemSelected reads back. Nothing is added for an invalid index. The
     * info entry is offered only when the row has an item, and the ringtone entry also needs a
     * cellular radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareContextEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative indexes are ignored; otherwise the tapped row plays and a play event is logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getString(R.string.Audio180358_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180358");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180358_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared ad helper with the "none" key.
        return adController.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen. If the permission is now held
        // and a request is parked, it moves on to the storage permission step; otherwise the
        // parked request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the local list to the service and plays its current
     * index, or 0 without a list; pause and stop forward to the service. Prev and next go to the
     * service when it plays this playlist; otherwise they move the local selection and redraw the
     * rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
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
                    getString(R.string.Audio180358_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180358");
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        changeRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches row menu entries by group id, with the row index as the item id. Groups 1 to 3
     * set tones, 4 shares, 6 shows info, 11 and 12 download with or without autoplay, and 13
     * cancels a download. Groups 14 and 15 play, 16 and 17 pause or stop the current row, 18
     * restarts it and 19 deletes its cached file. Handled groups return true; the rest go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // When settings can be written, the break skips the write-settings request and
                    // goes straight to the storage permission step.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareContextEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String text = buildTrackTitle(selected);
                                // Falls back to the station name when the built text is empty.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, StationNameResolver.resolve(this, currentTrackIndex)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the right loader.
                            gettingTrackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the URI and the autoplay flag starts it. Only
                            // downloadable items that are not live streams qualify.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selected.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio180358_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180358");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selected.url);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.url);
                        }
                    }
                    break;
                case 14:
                    {
                        playTrack(itemId);
                        getEventName();
                        getString(R.string.Audio180358_activity_title);
                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180358");
                        break;
                    }
                case 15:
                    {
                        playTrack(itemId);
                        getEventName();
                        getString(R.string.Audio180358_activity_title);
                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180358");
                        break;
                    }
                case 16:
                    // Pause acts only on the row the service is currently playing from this
                    // playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the row being played, the player seeks to 0 and the cache record's
                        // progress is zeroed. For another row only the stored progress is zeroed,
                        // which needs the cache service. The rows are redrawn when either of these
                        // happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // Deletes directly when the cache service is bound; otherwise a DELETE
                            // intent is sent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selected.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", selected.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group case that reaches this point through break counts as handled.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the controls into the stub, wires the buttons, sets up the list,
     * restores saved state, then chooses where the playlist comes from. If the manager is neither
     * loading nor expanding, an expandable playlist is loaded from the saved file and a fixed one
     * is built straight from the track resource arrays. If the manager is busy, its broadcast
     * delivers the list later.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActivityTitle(R.string.Audio180358_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (bundle != null) {
            boolean showing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A restore counts as pending info when an item was being fetched or the info dialog
            // was showing.
            trackInfoPending = gettingTrackInfoItem != null ? true : showing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title is written straight back to the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingAutoPlay = false;

        if (!Audio180358_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180358_track_types, R.array.Audio180358_track_files);
            if (playlistExpandable) {
                // A fresh saved playlist up to one day old is accepted only when no info dialog is
                // being restored; otherwise a max age of 0 is passed.
                needRefresh = true;
                // Only reuse a fresh saved playlist when no track info dialog is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio180358/playlist_555936_531164_180358";
                Playlist.PlaylistExpander tracks = builder.withTracks(this, R.array.Audio180358_track_files,
                        R.array.Audio180358_track_titles,
                        R.array.Audio180358_track_descriptions,
                        R.array.Audio180358_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // Without saved state, the expandable flag and the refresh item are recomputed
                // from the resources; with saved state, the restored values stand.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180358_track_types, R.array.Audio180358_track_files);
            }
            // A running expansion gets its spinner back.
            if (Audio180358_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, freshly inflated for each creation and filled in
     * onPrepareDialog; its OK button and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog shown while the info loader runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            // Cancelling while a loader runs stops it, clears the pending item and
                            // removes the dialog, so the next showDialog(3) builds a new one and
                            // onPrepareDialog starts a new loader.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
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
     * Inflates the options menu. When sharing is enabled, its item is shown as an action with the
     * share icon; otherwise it is removed. The refresh item is kept only when needRefresh holds,
     * and a spinner requested before the menu existed starts now. Without the item, refreshItem
     * stays null and the spinner calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info loader and drops the service reference, so later callbacks and
        // receivers see no service.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Menu actions. The repeat items need a local playlist, or they fall through as unhandled. The
     * shuffle items apply the mode but report unhandled, so super also receives them. Stop
     * forwards to the service when it is bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The row position is saved before expansion, so refreshPlaylistView scrolls
                    // back to it when the new list arrives.
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getString(R.string.Audio180358_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180358");
                    AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // With a prepared player, the text is the now-playing text in the listening_to
                    // format, unless that text is empty or the no-track string. A space and the
                    // current URL follow when the item shares it. Example: "Tune" with a shared
                    // URL gives the format filled with "Tune", a space, then the URL. Without a
                    // prepared player, the local current item's title is used.
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.shouldShareUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackTitle(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, StationNameResolver.resolve(this, currentTrackIndex)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the list position and player state before the screen leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the info fields and starts the loader for dialog 3. In dialog 2, each
     * section's heading, rule and text are shown only when its text is non-empty, and an empty
     * title shows the no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog has laid out its
                        // content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks its loader from the pending item. A live stream reads its status page
            // unless its URL last gave no metadata. An asset is read through a file descriptor
            // from the app's assets, and any other item is read remotely. Each result ends in
            // showTrackInfoDialog, which removes this dialog.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewInvalidHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                // An empty result records the URL, so this stream is not queried
                                // again.
                                if (metadata == null || metadata == TrackMetadata2.empty()) {
                                    lastInvalidHtml = item.url;
                                }
                                showTrackInfoDialog(item, metadata);
                            }

                            // A status page that could not be read counts as no metadata.
                            @Override
                            public void onError(String html, int code) {
                                onTrackInfoLoaded(TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfoDialog(item, TrackMetadata2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            showTrackInfoDialog(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path: folder "audio" and file
                            // "a.mp3" give "audio/a.mp3", while a null or empty folder leaves
                            // "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item, the progress dialog is removed on a later pass of the main loop
                // rather than inside its own prepare callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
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
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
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
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestStoragePermissionAndSet, and a grant sets the
        // parked row as that tone type. The pending fields are cleared for every code, including
        // the ones passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return to the screen, an expandable playlist is refreshed according to the manager's
        // saved status. EXPANDED expands again, SAVED reloads the file and accepts a copy up to
        // one day old, and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180358_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the track info state, the pending fetch, the last failing URL, the spinner and
        // refresh flags and the status text, so onCreate can rebuild them. The dialog's scroll is
        // read from the view only while the dialog is showing.
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastInvalidHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds the playback service unless it is bound or binding, binds
        // the cache service and registers the three receivers if needed. It then refreshes the
        // seek bar, which stays disabled until the service connects.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so the next start registers a fresh one.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the cache sync and unbinds both services. It also unregisters the receivers,
        // drops cached views so they are looked up again, and stops the spinner and blinking with
        // the time left visible.
        super.onStop();
        if (playlistExpandable && !Audio180358_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(playbackConnection);
            audioServiceBound = false;
            bindingStarted = false;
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
        stopRefreshAnimation();
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {}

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
     * Applies results from the playlist manager. LOADED and EXPANDED adopt the manager's current
     * playlist, reapply the saved modes, sync it to the service and redraw; LOADED also saves and
     * refreshes the seek bar and blinking. NOT_LOADED falls back to expansion, and ERROR stops the
     * spinner when its status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is not given the new list when it is absent or holds a different
                // playlist. updateService stays true only with a bound service, so the later
                // setPlaylist call has one to use.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio180358_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isSeekEnabled();
                    updateSeekBar();
                    hasNotificationControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheMonitoringEnabled();
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio180358_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isCacheMonitoringEnabled();
                }
                // The spinner stops after an expansion even when no playlist came back.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf maps the status extra to a PlaylistStatus constant, and only
                    // ERROR_EXPANDING acts.
                    switch (PlaylistStatus.valueOf(status)) {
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
            isCacheMonitoringEnabled();
        }
    }

    /**
     * Applies player broadcasts, but only while the service plays this playlist. STATE_CHANGED
     * updates the title, buttons, progress and blinking for each state, then redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets progress and clears any title other than the no-track
                        // string.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            {
                                isSeekEnabled();
                                updateSeekBar();
                                updatePlayPauseButtons(true);
                                stopBlinking();
                                break;
                            }
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        hasNotificationControls();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty one is blanked while
                    // the player is stopped and the title is not already the no-track string.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through it on a worker thread.
         */
        Audio180358 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache record changed. With no playlist or no cache service,
            // nothing is done.
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Readable storage is required to keep a cached flag, and writable storage is
                // required to start queued downloads.
                boolean cacheEnabled = NetworkUtils.isStorageReadable();
                boolean autoDownload = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, playingThisList is false. The
                    // current-row branch below is then skipped, and any PLAYING or STREAMING
                    // record is reset to STOPPED.
                    AudioItem current = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as cached loses the flag when storage is
                                // unreadable or the file is gone.
                                if (cacheItem.cached && !(cacheEnabled && activity.isCachedFile(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records start downloading when storage is writable and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only stale cached flags are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached
                                    && !(cacheEnabled && activity.isCachedFile(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // Boxed so that onPostExecute can read it from the untyped result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
