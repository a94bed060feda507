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

import java.io.File;
import java.io.IOException;

public class Audio180245 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Passed to StationNameResolver.resolve by both share paths when they have no text to share;
     * it keeps its default of -1 unless something else assigns it.
     */
    int stationId = -1;
    /**
     * Which sound type (1 ringtone, 2 notification, 3 alarm) the user asked for while a permission
     * dialog or the system settings screen is open; -1 means nothing is pending, and every
     * finished or refused request resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Row of the track to set as a sound, kept alongside pendingRequestCode because the permission
     * callbacks only carry the request code; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean featureEnabled = true;
    private Toast toast = null;
    /**
     * Starting tint for active controls; applyThemeColors(-1) in onCreate replaces it from the
     * toolbar theme or keeps it when the theme attribute is absent.
     */
    private int accentColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off, derived from accentColor by
     * ThemeUtils.getInactiveColor when the toolbar theme is available.
     */
    private int indicatorColor = -536870913;
    private int backgroundColor;
    private String statusText;
    /**
     * True between onServiceConnected of the playback connection and either its disconnect or the
     * unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not issue a second bind while the first
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Ringtone, notification and alarm entries stay out of the context menu, and their handlers do
     * nothing, while these flags are false; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink: true means the next tick shows the time, false hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; used to move
     * dialog changes out of task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /* Track info */
    int trackInfoScrollY;
    /**
     * The track-info strings feed dialog 2 through onPrepareDialog and are written to and read
     * back from the saved instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Listener and bitrate lines built by applyTrackInfo for live streams; empty for files, which
     * hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched, saved as "GettingTrackInfo" so a recreated activity
     * knows a request was in flight; cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Cancelable infoTask;
    /**
     * Url of the last live stream whose info request failed; isNewHtml compares against it so that
     * stream is not requested again until a later success clears it. Declared volatile so a write
     * from a listener callback is visible to other threads.
     */
    volatile String lastBad7Html;
    /**
     * True when the track arrays describe a playlist that must be loaded or expanded by
     * Audio180245_PlaylistManager rather than built directly; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear it; onCreate sets
     * it false.
     */
    private boolean needsReselect;
    /**
     * Set while the activity hands over its retained state for a configuration change and cleared
     * again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu has not been built or the refresh action was
     * removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before refreshItem existed, so onCreateOptionsMenu can
     * start it once the item is found; also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; cleared by its OK button or
     * cancel, and saved so the dialog content is restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be a different object from the service's playlist;
     * isSamePlaylist decides whether they count as the same, and onServiceConnected replaces this
     * one with the service's instance when they do.
     */
    private Playlist currentPlaylist;
    private CacheListener cacheConnectionListener;
    /**
     * The views below are looked up lazily on first use; onStop and playTrack null titleView, and
     * onStop nulls seekBar, so later calls look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;


    /***************************************************************************
     * Background color and play button color
     **************************************************************************/

    @Override
    protected final void applyThemeColors(int backgroundColor, int playButtonColor) {
        // Background
        if (backgroundColor != -1) {
            // A background of -1 leaves the previous background untouched; any other value is
            // stored and painted on the controls container if it is found as a LinearLayout.
            this.backgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }
        // Play-button colour handling goes to the single-argument overload, where -1 means take
        // the colour from the toolbar theme.
        applyThemeColors(playButtonColor);
    }


    /***************************************************************************
     * Activity type
     **************************************************************************/

    @Override
    protected final String getActivityType() {
        // Category label; the same "Audio" string is the analytics category used throughout this
        // class.
        return "Audio";
    }


    /***************************************************************************
     * Ads
     **************************************************************************/

    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared helper with the fixed key "none" whether ads are enabled for this
        // screen.
        return adHelper.isEnabled(this, "none");
    }


    /***************************************************************************
     * ActionBar Title
     **************************************************************************/

    @Override
    protected final String getActivityTitle() {
        // Title from resources, so it follows the device language.
        return getString(R.string.Audio180245_activity_title);
    }


    /***************************************************************************
     * Layout
     **************************************************************************/

    @Override
    protected final void setContentLayout() {
        // The layout must contain the recycler, the music_controls stub and the contentAdLayout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }


    /***************************************************************************
     * Activity Class Names
     **************************************************************************/

    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /***************************************************************************
     * Private utility methods
     **************************************************************************/

    private String buildListeningText(AudioItem audioItem) {
        // Builds share text from one item. With a title, non-empty artist, album and year are
        // appended in parentheses, joined by ", ", and the url follows after a space when
        // shouldShareUrl allows it: title "Song", artist "A", no album, year "1999" gives "Song
        // (A, 1999)". Without a title the url alone is used, with no parentheses and no second
        // url.
        String listeningText;
        if (audioItem != null) {
            listeningText = audioItem.title;
            if (listeningText != null && listeningText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Each of the three branches below starts from the first field present, so a
                // missing artist never leaves a leading ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                if (audioItem.shouldShareUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += audioItem.url;
                }
            } else {
                String title = audioItem.url;
                if (title != null && title.length() > 0) {
                    listeningText = audioItem.url;
                } else {
                    listeningText = "";
                }
            }
        } else {
            listeningText = "";
        }

        // Whatever was built, including an empty string, is wrapped in the listening_to format
        // string.
        return getString(R.string.listening_to, listeningText);
    }

    private void loadPlaylist(long delay) {
        // Asks the playlist manager to load the saved JSON playlist; the result comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent playlistIntent = new Intent("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.action.LOAD", null,
                this, Audio180245_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180245_playlist.json");
        // The parameter is sent as a maximum age in milliseconds; callers pass 0 or 1000*60*60*24
        // = 86,400,000, one day.
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(playlistIntent);
    }

    /**
     * Ends a live-stream info request. Fetch state is cleared at once so a cancel from the
     * progress dialog finds nothing to cancel, and the dialog work is posted to the handler so it
     * runs on the handler's thread whatever thread the listener used.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one for the next request.
                    removeDialog(3);
                    applyTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the url differs from the last failed
                    // one; a failed request has already stored its url in lastBad7Html, so it is
                    // logged as invalid.
                    if (isNewHtml(audioItem.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        // The empty sentinel is compared by identity, so only the exact instance from
        // TrackMetadata2.empty() counts as no metadata.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a current song the title becomes the station title, a blank line and the song
            // title, using the platform line separator.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak, maximum,
            // and bitrate, each through its own format string.
            trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Live-stream info never fills artist, album or year, so those dialog sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle only changes the tint; the sequential branch also resets the drawable.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is applied first to the displayed playlist, then to the service's playlist.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The playing playlist is shuffled only when its order differs from the displayed
                // one; when both are the same object, as after onServiceConnected adopts the
                // service's instance, it was just shuffled above and is not shuffled twice.
                if (currentPlaylist == null ? true : !playingPlaylist.hasSameOrder(currentPlaylist)) {
                    playingPlaylist.shuffle();
                }
            }
        }
        setShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE and written synchronously with commit,
                // so getShuffleMode sees it immediately.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and so change the mode silently; the indicator buttons pass a
        // message that is shown as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS both use the plain
        // repeat drawable and differ only in tint.
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, repeat goes to the service through setRepeatMode rather than by writing
        // a playlist field.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        setRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE, the key getRepeatMode reads back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener onCancel) {
        // The button listener receives the pressed button as the which argument; a dismissal with
        // back or outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows either play or pause. With forcePlayButton true the pause button appears only if the
     * service is playing this playlist; with false the play button always appears. A Playing
     * broadcast for this playlist therefore leaves pause visible, a Paused broadcast leaves play
     * visible.
     */
    private void updateControls(boolean forcePlayButton) {
        boolean togglePlay = false;
        if (forcePlayButton) {
            togglePlay = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a cache service; a null or empty name, or a missing file, returns false.
     */
    private static boolean isCachedFile(AudioCacheService service, String fileName) {
        if (service != null && fileName != null && fileName.length() > 0) {
            // The cache service maps the item's url to a local path, which is then checked on
            // disk.
            String cachedPath = service.getPath(fileName);
            if (new File(cachedPath).exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean isNewHtml(String title) {
        // True for any non-null url other than the one that last failed, so after a failure the
        // same stream skips the network and shows empty info until a later success resets
        // lastBad7Html to null.
        return (title != null && !title.equals(lastBad7Html));
    }

    /**
     * Second step of setting a sound, after the settings-write check. The pending values are
     * stored first because the permission result arrives later in onRequestPermissionsResult,
     * which only gets the request code. When storage writing is already granted the sound is set
     * at once and the pending values are cleared.
     */
    private void checkStoragePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the confirm dialog explains it first and
            // the actual request happens only on OK; cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which equals requestCode,
                                // since the listener runs later.
                                ActivityCompat.requestPermissions(Audio180245.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm, matching the
            // context menu group ids.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a freshly loaded playlist to the service without disturbing playback. If the service
     * plays a different list and the new one is not the same playlist, nothing changes. Otherwise
     * the new list's current index is pointed at the track the service is on, found first as an
     * item and then by url, and it takes over the service's state.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                // Called before the equals comparison below.
                Playlist.beginComparison();
                if (!playingPlaylist.equals(currentPlaylist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingIndex = playingPlaylist.getCurrentIndex();
                    // The playing list's index is trusted only if its item is the service's
                    // current track; otherwise the service's current item is searched for in the
                    // new list.
                    if (playingIndex == -1 || !AudioItem.sameTrack(playingPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            playingIndex = newPlaylist.indexOf(selectedItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(selectedItem.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index the new list does not have, including -1 when the track was not
                    // found, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the new list becomes the service's
            // playlist in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created and reused, so a new message replaces the one on screen instead
            // of queueing behind it.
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
     * First step of setting a sound on devices where Settings.System.canWrite is false. OK opens
     * the system write-settings screen for this package with request code 50; onActivityResult
     * then continues with checkStoragePermission using the stored pending values.
     */
    private void showBackgroundPermissionRationale(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(writeSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void applyThemeColors(int playButtonColor) {
        // -1 means derive the accent from the toolbar theme's text colour; when the theme
        // attribute is missing, accentColor keeps its previous value.
        if (playButtonColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = playButtonColor;
        }
        // The inactive tint starts as the accent and is replaced by a dimmed variant when the
        // toolbar theme can be resolved.
        indicatorColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        // Play, pause, previous, next, the title and both times take the accent; shuffle and
        // repeat take the inactive tint until setShuffleIndicator and setRepeatIndicator recolour
        // them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for ringtones a device with telephony. Each failure shows its own long toast;
     * only when all pass does SetRingtoneService receive the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        boolean sdCardPresent = false;
        String status = Environment.getExternalStorageState();
        sdCardPresent = Environment.MEDIA_MOUNTED.equals(status);
        if (sdCardPresent) {
            if (currentPlaylist != null) {
                AudioItem selectedItem = null;
                if (currentPlaylist.isValidIndex(position)) {
                    selectedItem = currentPlaylist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // getSoundTypeName throws for anything but the three RingtoneManager
                        // types, so callers must pass one of them.
                        Toast.makeText(Audio180245.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio180245.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio180245.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio180245.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio180245.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Starts playback of one row. The displayed list's index is set before the list is handed to
     * the service, and the track index also travels in the play intent. titleView is nulled so the
     * next updateSeekBar takes the title from the service again. Requires recyclerView from
     * onCreate.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;
                // Playback requested from a row does not resume a remembered position.
                audioService.setShouldResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                // If the connection was lost, the play intent is also used to bind again;
                // onServiceConnected then refreshes the seek bar, otherwise it is refreshed here
                // directly.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Turns a RingtoneManager type into the name used in toast messages.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Starts a rebuild of the playlist from the resource arrays. An empty playlist carrying
        // the key, modes and class name is published through the manager's static holder before
        // the intent is sent, so the manager finds it when the service runs. The result comes back
        // as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, both of which stop the refresh
        // animation started here.
        Intent playlistIntent = new Intent("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio180245_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio180245/playlist_555936_531164_180245";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio180245_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180245_track_files);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180245_track_titles);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180245_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180245_track_types);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180245_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and later only receives the new playlist, so rows keep
            // their adapter and listeners.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                        R.layout.audio_list_row_audio180245));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scroll position saved by saveListPosition in the activity's own preferences, a
                // different file from getPrefs; 0 when nothing was saved.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending reselect starts track 0 only if the player is stopped, or paused on
            // another playlist, so it never interrupts something playing.
            if (needsReselect && currentPlaylist != null && audioService != null) {
                boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
                needsReselect = false;
            }
        }
    }


    /***************************************************************************
     * Preferences
     **************************************************************************/

    private void saveListPosition() {
        int firstVisiblePosition = 0;
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, as with an empty list or one tall row,
            // and is stored as 0.
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (currentPlaylist != null) {
                        // Player state and current track are stored alongside the position in the
                        // same commit.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }


    /***************************************************************************
     * Play Button Visibility
     **************************************************************************/

    private boolean isPlayingThisPlaylist() {
        // False whenever the service is unbound or no playlist is loaded; otherwise asks the
        // playlist whether the service's list is the same one.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stopping also forces the time visible, since the blink may have stopped in its hidden
        // phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time display while playback is paused
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });


    /***************************************************************************
     * Repeat/Shuffle Preferences
     **************************************************************************/

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name goes through valueOf, which returns a value or throws for an unknown
        // name and never returns null, so the fallbacks below are reached only when getPrefs
        // returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Time text is reset together with the bar so both show the start of the track.
        setCurrentTime("0:00");
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so it stops on pause or stop. updateSeekBar and the Playing broadcast start
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 from the service means no position; the time then shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /***************************************************************************
     * Permissions
     **************************************************************************/

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) writing system settings needs no runtime grant.
        boolean write = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        }

        return write;
    }


    /***************************************************************************
     * Phone/Wifi check
     **************************************************************************/

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE, as on a device
        // without telephony, blocks ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /***************************************************************************
     * Refresh Action Animation
     **************************************************************************/

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered in startProgressWhenReady and
        // carried out in onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Removing the action view restores the normal refresh icon; the deferred request is
            // cleared either way.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }


    /***************************************************************************
     * Seekbar and other playing widgets
     **************************************************************************/

    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop clears the field. It is
        // enabled only while the service plays this playlist; onStart calls this before the
        // service is connected, so it stays disabled until onServiceConnected calls it again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is set before the progress so the position is not clamped to an
                    // old track's length.
                    seekBar.setMax(audioService.getDuration());
                    // Fills the title only when it was cleared, leaving newer broadcast text in
                    // place.
                    if (titleView == null) {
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
                // The listener is replaced on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; progress set from code is ignored. Dragging while
                        // another playlist plays moves the bar and time but does not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void refreshModes() {
        // Indicators follow the stored preferences, not the playlist objects.
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    private void savePlaylist() {
        // Publishes the displayed playlist through the manager's static holder before the save
        // intent, so the manager finds it when it runs; the result arrives as PLAYLIST_SAVED.
        Intent saveIntent = new Intent("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.action.SAVE", null,
                this, Audio180245_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180245_playlist.json");
        Audio180245_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }


    /***************************************************************************
     * Service bindings
     **************************************************************************/

    final class CacheSyncTask extends AsyncTask {
        Audio180245 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean mustUpdate = false;
            // Read once into a local so the onStop assignment of null to audioCacheService does
            // not reach a loop already running.
            final AudioCacheService cacheService = activity.audioCacheService;
            if (activity.currentPlaylist != null && cacheService != null) {
                // Storage is checked once per run, not per row.
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean downloadEnabled = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no row is treated as playing,
                    // because thisItemIsPlaying is only acted on when playingThisPlaylist is also
                    // true.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int items = activity.currentPlaylist.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.url;
                            boolean thisItemIsPlaying = audioItem.isSameTrack(playingItem);
                            if (cacheService.contains(filename)) {
                                CacheItem cacheItem = cacheService.getItem(filename);
                                // A cached flag survives only when storage is readable and the cached file
                                // exists on disk. With storage unreadable, every cached flag is cleared.
                                if (cacheItem.cached && !(storageReadable && isCachedFile(cacheService, filename))) {
                                    cacheService.setCached(filename, false);
                                    mustUpdate = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued row is downloaded only if storage is writable and the
                                // item is downloadable and not a live stream; otherwise it stays
                                // queued.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !thisItemIsPlaying)) {
                                    cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    mustUpdate = true;
                                }
                            }
                            // The row being played gets STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped or preparing service leaves it as it is.
                            if (playingThisPlaylist && thisItemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        mustUpdate = true;
                                    } else {
                                        cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        mustUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    mustUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached flag can be checked, so playing
                    // states are left alone.
                    int items = activity.currentPlaylist.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.url;
                            if (cacheService.contains(filename)
                                    && cacheService.getItem(filename).cached
                                    && !(storageReadable && isCachedFile(cacheService, filename))) {
                                cacheService.setCached(filename, false);
                                mustUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.currentPlaylist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // The result is a Boolean object because the raw AsyncTask types pass Object.
            return new Boolean(mustUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean mustUpdate = (Boolean) result;
            // A cancelled task or one with no changes leaves the list as it is.
            if (!isCancelled() && mustUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playback service binding. On connect it takes the service from the binder,
     * refreshes the seek bar and, if paused, starts the blink. It then reconciles playlists: an
     * empty or missing service playlist receives the displayed one, and when both are the same
     * playlist the activity adopts the service's instance so index and state are shared.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, read with get().
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist currentPlaylist2 = audioService.getPlaylist();
                if (currentPlaylist2 == null || currentPlaylist2.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if (currentPlaylist.isSamePlaylist(currentPlaylist2)) {
                    currentPlaylist = currentPlaylist2;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist2);
                    }
                }
                if (needsReselect) {
                    playTrack(0);
                    needsReselect = false;
                }
            }
            // Runs after the playlist swap so the indicators reflect the stored modes.
            refreshModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept; it is cleared in onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect the cache service is told to save to this screen's cache file and a new
     * CacheSyncTask reconciles the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The file name is fixed per activity, so each screen keeps its own cache data.
            audioCacheService.queueSave("Audio180245_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio180245.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionListener = null;
        }
    };

    /**
     * Kept so onStop can cancel it; a new task is created on each cache connection.
     */
    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service plays this
     * playlist; broadcasts for other playlists are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the broadcast carries a missing or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title, shows pause, and resets bar and time to
                        // zero before duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updateControls(false);
                            stopBlink();
                            // On stop the title is cleared unless it is the no_track placeholder,
                            // which is left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing calls updateSeekBar, which sets the new duration and restarts
                        // the once-a-second updater.
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            stopBlink();
                            break;
                        case Paused:
                            updateControls(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their play state marks follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Text arriving while stopped is
                    // replaced by "" if the title shows anything but the placeholder: stopped with
                    // title "Song" and text "Song" gives "", matching the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title; a missing message leaves it alone.
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are currently ignored.
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares against the old
                // list. A service with no playlist counts as playing this one and so receives the
                // new list; an unbound service counts as not playing it.
                boolean playingThisPlaylist = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(currentPlaylist);
                // Modes come from preferences, overriding whatever the loaded file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio180245_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Order matters: syncPlaylist aligns the new list with the track in play
                    // before the rows are rebuilt and the list is saved.
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    refreshModes();
                    // A loaded list is saved again here; the expand path below does not save
                    // because the manager saves with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // After loading, the blink restarts if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(currentPlaylist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio180245_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    refreshModes();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh animation stops even if the manager handed back no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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


    /***************************************************************************
     * Click listeners
     **************************************************************************/

    @Override
    public void onClick(View button) {
        // Handles the control buttons, each dispatched by view id.
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the displayed playlist to the service first, so Play always plays
                    // this list from its current row, or row 0 without a playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio180245.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio180245_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180245");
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
                // When another playlist is playing, previous and next only move the selection in
                // the displayed list and redraw it; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle button toggles between the two modes.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each.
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


    /***************************************************************************
     * OnCreate, OnCreateOptionsMenu, OnPrepareOptionsMenu, and OnOptionsItemSelected()
     **************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Base setup, including setContentLayout, runs first, so the views below exist.
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180245_activity_title);

        // The controls are inflated from a stub; with NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub inflater = (ViewStub) findViewById(R.id.music_controls);
        if (inflater != null) {
            inflater.setLayoutResource(R.layout.music_controls);
            inflater.setInflatedId(View.NO_ID);
            View controls = inflater.inflate();
            if (controls == null) {
                inflater.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The recycler must exist in the layout, since it is used without a null check here and in
        // playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean requestingTrackInfo = false;
        // Restores the track-info dialog state, the title and the menu flags after recreation.
        if (savedInstanceState != null) {
            requestingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means an info fetch was running; onPrepareDialog starts it
            // again when dialog 3 is shown.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                requestingTrackInfo = true;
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
        // No automatic reselect on creation.
        needsReselect = false;

        // If the manager is already loading or expanding, nothing is started; the broadcast from
        // that run delivers the playlist.
        if (!Audio180245_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180245_track_types, R.array.Audio180245_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track-info dialog to restore, the saved playlist may be up to one day
                // old (86,400,000 ms); with one pending or showing, a maximum age of 0 is sent.
                boolean expired = !(requestingTrackInfo || showingTrackInfo);
                loadPlaylist(expired ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // A non-expandable playlist is built here from the resource arrays and shown at
                // once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio180245/playlist_555936_531164_180245";
                builder = builder.withTracks(this, R.array.Audio180245_track_files, R.array.Audio180245_track_titles,
                        R.array.Audio180245_track_descriptions, R.array.Audio180245_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // A busy manager on a fresh start still needs the expandable flag; after recreation it
            // was restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180245_track_types, R.array.Audio180245_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the animation for an expansion that is still running.
            if (Audio180245_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its own icon, or removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a deferred refresh animation
        // is started now that the item exists.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the shuffle and repeat submenu entries matching the stored modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeSelected;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeSelected = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeSelected = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeSelected != null) {
                    shuffleModeSelected.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem repeatModeSelected;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeSelected = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeSelected = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        repeatModeSelected = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatModeSelected != null) {
                    repeatModeSelected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Returns true for handled items; the others fall through to the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                break;
            case R.id.refresh:
                // The list position is saved before expanding, and refreshList scrolls back to it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio180245_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180245");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text plus the url when
                // allowed, then the displayed playlist's current row, then the station name when
                // both are empty.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }

                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    shareText = buildListeningText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNameResolver.resolve(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Both shuffle entries leave handled false, so the item also reaches the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries do nothing until a playlist is loaded.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio180245.this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return (handled ? handled : super.onOptionsItemSelected(item));
    }


    /***************************************************************************
     * Permission callbacks
     **************************************************************************/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code says which sound type; the row comes from pendingTrackIndex, stored
        // before the request. A denied or empty result does nothing further.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen started by showBackgroundPermissionRationale. If
        // the permission is now granted and a request is still pending, the flow continues with
        // the storage check; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /***************************************************************************
     * Lifecycle management
     **************************************************************************/

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress before the base class returns its retained
        // object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and play state are saved whenever the activity leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running info fetch is cancelled so its listener does not show dialogs on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity, an expandable playlist is refreshed according to the
        // manager's saved status: EXPANDED triggers another expansion, SAVED a load accepting a
        // copy up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio180245_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long cacheMillis = 1000 * 60 * 60 * 24;
                loadPlaylist(cacheMillis);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing; otherwise onCreate reads
        // the default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title line is restored in onCreate through setTrackTitle.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /***************************************************************************
     * Broadcast Receiver Management
     **************************************************************************/

    @Override
    protected void onStart() {
        // Binds services and registers receivers; onStop reverses each step, so they exist only
        // while the activity is started.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound once; bindRequested stops a second bind while the first is
        // still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playbackIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, Audio180245.this, AudioService.class);
            playbackIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only if the field is null, and onStop nulls the fields after
        // unregistering.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Usually runs before the service connection arrives, leaving the seek bar disabled until
        // onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio180245_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        // Cancelled before the cache unbind so the task stops checking rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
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
        // Cached views are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Leaves the time visible in case the blink stopped in its hidden phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /***************************************************************************
     * Playlist Item management
     **************************************************************************/

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getString(R.string.Audio180245_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180245");
        }
    }


    /***************************************************************************
     * Context Menu
     **************************************************************************/

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row position, which
        // onContextItemSelected reads back. Track info is offered only for a row with an item; the
        // ringtone entry also needs telephony.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem selectedItem = currentPlaylist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The menu item id is the row position; -1 goes straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a sound takes two grants: write-settings first, through the rationale
                // dialog and system screen, then storage through checkStoragePermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            showBackgroundPermissionRationale(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            showBackgroundPermissionRationale(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            showBackgroundPermissionRationale(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        String shareText = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                // buildListeningText always formats through listening_to.
                                shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNameResolver.resolve(this, stationId));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareText != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info: the item is stored as pending and dialog 3 is shown; onPrepareDialog
                // then starts the fetch.
                case 6:
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads through the bound cache service, or, when it is not bound, through a
                // DOWNLOAD intent to the same service; the autoplay flag is the only difference
                // from the plain download below.
                case 11:  // Download and play
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getString(R.string.Audio180245_activity_title);
                                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180245");
                            }
                        }
                    }
                    break;
                case 12:  // Download
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
                    }
                    break;
                // Cancelling needs the bound service; without it the entry does nothing.
                case 13:  // Cancel Download
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio180245_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180245");
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio180245_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180245");
                    break;
                // Pause and stop act only when the chosen row is the current row of the playlist
                // the service is playing.
                case 16:  // Pause
                    if (audioService != null && currentPlaylist != null) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && currentPlaylist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio180245.this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:  // Stop
                    if (audioService != null && currentPlaylist != null) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && currentPlaylist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio180245.this, audioService.getClass()));
                        }
                    }
                    break;
                // For the row in play the player seeks to 0 and the stored progress is cleared;
                // for any other row only the stored progress is cleared, and that needs the bound
                // cache service.
                case 18:  // Reset position
                    if (audioService != null && currentPlaylist != null) {
                        boolean update = false;
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion uses the bound service or, when not bound, a DELETE intent.
                case 19:  // Delete cached file
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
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
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }


    /***************************************************************************
     * Dialogs
     **************************************************************************/

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is
        // fetched.
        Dialog dialog = null;
        switch (id) {
            case 2:  // Track Info
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:  // Get Track Info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops it and removes the dialog so it is rebuilt
                // next time; with no fetch running, a cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the dialog from the trackInfo fields each time it is shown. An empty title
            // falls back to track_has_no_title; each other section's heading, divider and text are
            // hidden when its field is empty.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout, when the
                            // scroll range is known; only the description branch restores it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the fetch, so a recreated progress dialog with a
            // saved pending item fetches again.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream is queried remotely unless its url is the last one that
                    // failed, in which case empty info is shown at once.
                    if (isNewHtml(audioItem.url)) {
                        pendingItem = audioItem;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                // A success clears the remembered failure, so the next stream
                                // request goes to the network again.
                                lastBad7Html = null;
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBad7Html = audioItem.url;
                                showTrackInfo(audioItem, TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 streamInfoTask = new RemoteTrackInfoTask2(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // A null result is handled like a fetch error.
                            if (metadata == null) {
                                onError();
                                return;
                            }
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // File info starts from the playlist title and empty fields; the title
                            // is replaced only by a non-empty metadata title, the others by any
                            // non-null value.
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            if (metadata != null) {
                                if (metadata.title != null && metadata.title.length() > 0) {
                                    trackInfoTitle = metadata.title;
                                }
                                if (metadata.artist != null) {
                                    trackInfoArtist = metadata.artist;
                                }
                                if (metadata.album != null) {
                                    trackInfoAlbum = metadata.album;
                                }
                                if (metadata.year != null) {
                                    trackInfoYear = metadata.year;
                                }
                            }
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        private void onError() {
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            Toast.makeText(Audio180245.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    };
                    // Assets are read from the APK through a file descriptor; other urls are
                    // fetched remotely.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.url;
                            String basePath = currentPlaylist != null ? currentPlaylist.folder : null;
                            // The asset path joins the playlist folder and the file name: folder
                            // "tracks" and url "a.mp3" give "tracks/a.mp3", and a null or empty
                            // folder gives "a.mp3".
                            String path = basePath != null && !"".equals(basePath) ? basePath + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // On an open failure the state is cleared now and the dialog removal
                            // and toast are posted, so they run after this call returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio180245.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(listener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the dialog is removed and
                // an error shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio180245.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }
}
