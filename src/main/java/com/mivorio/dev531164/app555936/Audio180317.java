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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * all act on the same _playlist and _player fields.
 */
@SuppressWarnings("ConstantConditions")
public class Audio180317 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it and then continues to the storage permission step with the
     * pending code and row.
     */
    private static final int REQUEST_CHECK_SETTINGS = 50;
    /**
     * Codes for the storage permission request, one per sound type; requestStoragePermission and
     * onRequestPermissionsResult each map the code back to the RingtoneManager type that
     * setAsRingtone receives.
     */
    private static final int REQUEST_STORAGE_RINGTONE = 1;
    private static final int REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_ALARM = 3;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they live
     * in a different id space from the permission request codes, so sharing the value 2 with
     * REQUEST_STORAGE_NOTIFICATION causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Category passed to AnalyticsHelper.logLabeledEvent; buildEventName lower-cases it and adds a
     * suffix.
     */
    private static final String EVENT_LOG_PREFIX = "Audio";
    /**
     * Returned by getActivityType and used as the category of every trackGoogleEvent call in this
     * class.
     */
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Name of the shared preferences file opened by getPrefs, holding the shuffle and repeat
     * modes; the list scroll row and player state go instead to getPreferences, which is private
     * to this activity.
     */
    private static final String AUDIO_PREFERENCE_BASE = "com.mivorio.dev531164.app555936.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * Keys for the bundle written in onSaveInstanceState and read back in onCreate;
     * GETTING_TRACK_INFO_KEY holds the parcelled item whose info was being fetched when the
     * activity went away.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY
            = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Storage key given to each PlaylistExpander built here, both for the direct build in onCreate
     * and for the list sent with an EXPAND request.
     */
    private static final String PLAYLIST_STORAGE_KEY_FORMAT
            = "Audio180317/playlist_555936_531164_180317";
    /**
     * File the playlist manager loads from and saves to; the same name travels with the LOAD, SAVE
     * and EXPAND intents.
     */
    private static final String PLAYLIST_FILENAME = "Audio180317_playlist.json";
    /**
     * Handed to the cache service's queueSave as soon as the cache connection is made.
     */
    private static final String CACHE_DATA_FILENAME = "Audio180317_cache.dat";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Extra carrying the row index in play intents sent to the player service.
     */
    private static final String TRACK_INDEX_KEY = "com.mivorio.dev531164.app555936.extra.TRACK_INDEX";

    private static boolean isFirstLaunch = true;
    /**
     * Static, so one helper is shared by all instances of this activity; shouldShowAds asks it
     * with the "none" argument.
     */
    private static MivorioActivity.AdHelper adChecker = new MivorioActivity.AdHelper();

    /**
     * These views are looked up lazily on first use and cached; onStop drops the title and seek
     * bar references so they are found again against the layout that is current on the next start.
     */
    private ImageButton _playButton;
    private ImageButton _pauseButton;
    private TextView _trackTitleView;
    private SeekBar _seekBar;
    private TextView _currentTimeView;
    private TextView _totalTimeView;
    /**
     * Item whose track info the progress dialog is fetching; onPrepareDialog reads it to start the
     * fetch, and it is parcelled into the saved state so a fetch interrupted by recreation can run
     * again.
     */
    AudioItem _pendingTrack;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    Cancelable _trackInfoTask;
    /**
     * Contents of the track-info dialog: showTrackInfo or the file metadata listener fills them,
     * onPrepareDialog shows each non-empty one, and all of them travel through the saved instance
     * state.
     */
    String _trackTitle;
    String _trackAlbum;
    String _trackArtist;
    String _trackYear;
    String _trackShoutcast;
    String _trackDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, read from the live view when saving
     * state and reapplied through a post in onPrepareDialog.
     */
    int _trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so saved state
     * can restore it; AudioServiceReceiver compares it with the no_track string.
     */
    private String _statusText;
    private int _backgroundColor;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays; the list then comes
     * through the playlist manager, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean _playlistExpandable;
    /**
     * Whether the refresh action stays in the options menu; saved and restored with the instance
     * state.
     */
    private boolean _needRefresh;
    /**
     * Refresh menu item while the menu holds one, otherwise null, in which case
     * startRefreshAnimation only records the request.
     */
    private MenuItem _refreshMenuItem;
    /**
     * Url of the last live stream whose info fetch failed; that url is not fetched again and goes
     * straight to empty info. Written by the fetch error listener and declared volatile.
     */
    volatile String _lastBadHtml;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean _showingTrackInfo;
    /**
     * Permission flow state: the request code and row index waiting on the rationale dialog, the
     * system prompt or the write-settings screen; -1 in either field means no request is pending.
     */
    private int _pendingPermissionCode = -1;
    private int _pendingTrackIndex = -1;
    /**
     * The list shown in the rows; it is replaced by the player's own playlist object on connect
     * when the two match, and by the manager's list on a LOADED or EXPANDED broadcast.
     */
    private Playlist _playlist;
    /**
     * Index handed to StationNameResolver for share text when no track text could be built.
     */
    int _stationIndex = -1;
    /**
     * Set when a refresh animation was requested while no refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean _refreshAnimating;
    /**
     * Replaced in onStart by the value PodcastPreferences returns.
     */
    private PlayerType _playerType = PlayerType.STREAM;
    private AudioService _player;
    /**
     * Binding guards: serviceStarting is set when a bind is requested and serviceBound once
     * connected; onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * When set, the next player connection or list update starts row 0 and then clears it;
     * onCreate sets it to false.
     */
    private boolean _needsInitialSeek;
    /**
     * Track list view and its layout manager, created in onCreate; savePlaybackState and
     * updateRecyclerView use the manager to save and restore the first visible row.
     */
    protected RecyclerView _recyclerView;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks there keep a receiver from being registered twice.
     */
    private AudioServiceReceiver _audioServiceReceiver;
    private SetRingtoneReceiver _ringtoneReceiver;
    private PlaylistManagerReceiver _playlistReceiver;
    /**
     * A single toast reused by showToast so a new message replaces the shown one.
     */
    private Toast _toast = null;
    /**
     * Background pass reconciling cache entries, started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask _cacheSyncTask;
    private CacheListener _cacheListener;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean _retainingInstance;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View _trackInfoView;
    private boolean _cacheBound;
    /**
     * Bound cache service, null until cacheConnection connects and again after onStop; download
     * and delete actions fall back to start intents when it is null.
     */
    private AudioCacheService _cacheService;
    /**
     * Starting colours until applyThemeColors replaces them; _accentColor marks active controls
     * and _iconColor inactive indicators.
     */
    private int _accentColor = -536870913;
    private int _iconColor = -536870913;
    protected LinearLayoutManager _layoutManager;
    /**
     * Gates for the context menu entries: ringtone, notification and alarm start off and share
     * starts on; onContextItemSelected checks the same flags again before acting.
     */
    private boolean _ringtoneAllowed = false;
    private boolean _notificationAllowed = false;
    private boolean _alarmAllowed = false;
    private boolean _shareAllowed = true;
    /**
     * Whether the share action is pinned to the action bar or removed from the options menu.
     */
    private boolean _shareMenuShown = true;
    /**
     * Phase of the pause blink, flipped on each tick of _blinkTimer.
     */
    private boolean _blinkOn = false;
    /**
     * Bound to the thread that constructs the activity, the main thread; fetch results are posted
     * through it so dialogs and fields change on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int _displayRotation = -1;

    public Audio180317() {}

    /**
     * Lower-cases the prefix and appends a suffix, so "Audio" gives "audio_event".
     */
    private static String buildEventName() {
        return EVENT_LOG_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Hands a newly loaded or expanded playlist to the player while keeping the player on the
     * track it already holds. With no player or a null playlist nothing happens; a player without
     * a playlist simply receives this one.
     */
    private void applyPlaylist(Playlist playlist) {
        if (_player != null && playlist != null) {
            Playlist playerPlaylist = _player.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.beginComparison();
                // Callers assign _playlist to the new list just before calling, so this compares
                // the player's list with the new one; a different playlist altogether returns
                // early and the player keeps its own list.
                if (!playerPlaylist.equals(_playlist)) {
                    if (playerPlaylist.isSamePlaylist(playlist)) {
                        // The player's own index is carried over while it still points at the item
                        // the player holds; example: index 3 whose item is the current item gives
                        // index 3 in the new list.
                        int playerIndex = playerPlaylist.getCurrentIndex();
                        if (playerIndex == -1
                                || !AudioItem.sameTrack(playerPlaylist.getItem(playerIndex),
                                _player.getCurrentItem())) {
                            // Otherwise the current item is searched in the new list, first as an
                            // item and then by url; with no current item the index is -1, and
                            // since only a valid index is set, the new list then keeps its own
                            // index.
                            AudioItem playerItem = _player.getCurrentItem();
                            if (playerItem != null) {
                                playerIndex = playlist.indexOf(playerItem);
                                if (playerIndex == -1) {
                                    playerIndex = playlist.indexOfUri(playerItem.url);
                                }
                            } else {
                                playerIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(playerIndex)) {
                            playlist.setCurrentIndex(playerIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The new list takes over the player's state so rows show the right playing or
                // paused status.
                playlist.playerState = _player.getState();
            }
            _player.setPlaylist(playlist);
            // Each hand-over of a playlist to the player in this class is followed by setting
            // playerType to 0.
            _player.playerType = 0;
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer versions
     * need to ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. The list built
     * here carries the storage key, the stored shuffle and repeat modes and this class name, and
     * becomes the manager's current playlist before the service starts; SAVE_AFTER_EXPANDING makes
     * the manager save the result. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager." +
                        "action.EXPAND", null, getApplicationContext(),
                Audio180317_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                this);
        builder.key = PLAYLIST_STORAGE_KEY_FORMAT;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Playlist intentPlaylist = builder.build();
        Audio180317_PlaylistManager.setCurrentPlaylist(intentPlaylist);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180317_track_files);
        playlistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180317_track_titles);
        playlistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180317_track_descriptions);
        playlistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180317_track_types);
        playlistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshAnimation();
    }

    /**
     * Builds share text for one item: the title, then the non-empty album, artist and year in
     * parentheses separated by commas, then the url when the item allows sharing it; with no title
     * only the url is used. Example: title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". The result is always wrapped in the listening_to string, so a null item
     * still yields that string with an empty argument.
     */
    private String getTrackDisplayText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // The shareable url is appended after a space only in the titled branch; an
                // untitled item shows its url without checking shouldShareUrl.
                if (item.shouldShareUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFERENCE_BASE, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, OFF when none is stored; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException. Because valueOf never returns null, the
     * fallback to the playlist, then the player, then OFF runs only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (_playlist != null) {
                repeatMode = _playlist.repeatMode;
            } else if (_player != null) {
                repeatMode = _player.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode for the shuffle setting, with SEQUENTIAL as both the stored default
     * and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (_playlist != null) {
                shuffleMode = _playlist.shuffleMode;
            } else if (_player != null) {
                shuffleMode = _player.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * An accent of -1 means take the text colour of the toolbar theme; without a toolbar theme
     * attribute the accent keeps its earlier value. The icon colour is the toolbar theme's
     * inactive variant of the accent, or the accent itself without that theme. Buttons, title and
     * times get the accent; the shuffle and repeat indicators get the icon colour until
     * updateShuffleIcon and updateRepeatIcon mark an active mode with the accent.
     */
    private void applyThemeColors(int themeAccent) {
        if (themeAccent == -1) {
            int toolbarThemeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResource != 0) {
                _accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResource));
            }
        } else {
            _accentColor = themeAccent;
        }
        _iconColor = _accentColor;
        int toolbarThemeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResource != 0) {
            _iconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResource), _accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(_accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(_accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(_accentColor);
        }
    }

    /**
     * A device whose TelephonyManager reports no phone type cannot take a ringtone here; a missing
     * manager counts as having a radio, so the ringtone option is not hidden in that case.
     */
    private boolean hasCellularRadio() {
        boolean hasRadio = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasRadio = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasRadio = true;
        }
        return hasRadio;
    }

    /**
     * False without a cache service or with an empty uri.
     */
    private boolean isCachedFile(AudioCacheService cacheService, String uri) {
        boolean isCachedFile = false;
        if (cacheService != null && uri != null && uri.length() > 0) {
            // The service maps the uri to a local path, and the existence of that file on disk
            // decides the answer, not the service's own cached flag.
            String path = cacheService.getPath(uri);
            isCachedFile = new File(path).exists();
        }
        return isCachedFile;
    }

    /**
     * True only for a non-null url other than the one whose fetch last failed; a null url
     * therefore never starts a fetch and is logged as a failed lookup.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean _isDifferentFromLastBad = false;
        if (html != null && !html.equals(_lastBadHtml)) {
            _isDifferentFromLastBad = true;
        }
        return _isDifferentFromLastBad;
    }

    /**
     * True only when the player is connected and its playlist matches the shown one; controls use
     * this to choose between commanding the service and just moving the local selection.
     */
    private boolean isPlaybackActive() {
        return _player != null && _playlist != null && _playlist.isSamePlaylist(_player.getPlaylist());
    }

    /**
     * Turns a broadcast's state name into the enum; null or an unknown name gives null, which
     * AudioServiceReceiver treats as nothing to do.
     */
    private static AudioService.PlaybackState parsePlaybackState(String state) {
        if (state != null) {
            try {
                return AudioService.PlaybackState.valueOf(state);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same for the manager's status extra; null or unknown names give null and the error broadcast
     * is ignored.
     */
    private static PlaylistStatus parsePlaylistStatus(String status) {
        if (status != null) {
            try {
                return PlaylistStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum acceptable age in
     * milliseconds. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * makes the receiver expand from resources instead.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager." +
                        "action.LOAD", null, this, Audio180317_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliSecs);
        startService(playlistIntent);
    }

    /**
     * Starts a row through the player service. The local playlist's index moves even if nothing
     * plays; playback needs an adapter item at that index and a connected player. Dropping
     * _trackTitleView makes the next updateSeekBar fetch the now-playing text. When the service is
     * not bound yet, the same intent binds it and the connection callback updates the seek bar;
     * otherwise it is updated at once.
     */
    private void playTrack(int trackIndex) {
        if (_playlist != null) {
            _playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (_player != null) {
                _player.setPlaylist(_playlist);
                _player.playerType = 0;
                _player.setShouldResume(false);

                Intent intent = new Intent(_player.getPlayAction(),
                        null, Audio180317.this, _player.getClass());
                intent.putExtra(TRACK_INDEX_KEY, trackIndex);
                startService(intent);
                _trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state name and current index, into the activity's private preferences; updateRecyclerView
     * scrolls back to the saved row. commit writes synchronously, so the values are stored before
     * the caller continues.
     */
    private void savePlaybackState() {
        if (_layoutManager != null) {
            int viewIndex = _layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIndex == RecyclerView.NO_POSITION) {
                viewIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, viewIndex);
                    if (_playlist != null) {
                        editor.putString("playerState", _playlist.playerState.name());
                        editor.putInt("currentTrack", _playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager takes the list to save from its static current playlist, so it is set before the
     * SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager." +
                        "action.SAVE", null, this, Audio180317_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio180317_PlaylistManager.setCurrentPlaylist(_playlist);
        startService(playlistIntent);
    }

    /**
     * Sets a track as a system sound once external storage may be written. The code and row are
     * stored first because the answer may come later through the rationale dialog or
     * onRequestPermissionsResult. With the permission already held the sound is set at once and
     * the pending state cleared; otherwise the system prompt is shown, preceded by an explanation
     * dialog when the system says one should be shown.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        _pendingPermissionCode = requestCode;
        _pendingTrackIndex = trackIndex;
        ArrayList<String> permissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissions.size() > 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener; only the positive one
                                // goes on to the system prompt with the stored code, and any other
                                // button abandons the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio180317.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                _pendingPermissionCode);
                                        break;
                                    default:
                                        _pendingPermissionCode = -1;
                                        _pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                _pendingPermissionCode = -1;
                                _pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            _pendingPermissionCode = -1;
            _pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23 writing system settings needs the user's consent on a system screen. After
     * confirmation that screen opens for this package with REQUEST_CHECK_SETTINGS;
     * onActivityResult then checks canWriteSettings again and carries the stored code and row on
     * to requestStoragePermission. Declining or cancelling the dialog clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        _pendingPermissionCode = requestCode;
        _pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings." +
                                                "action.MANAGE_WRITE_SETTINGS");
                                Uri uri = Uri.parse("package:com.mivorio.dev531164.app555936");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                                break;
                            default:
                                _pendingPermissionCode = -1;
                                _pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        _pendingPermissionCode = -1;
                        _pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row holding an item, not a
     * live stream, and for the ringtone type a phone radio; each failure shows its own toast. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the type;
     * notification and alarm sounds skip the radio check.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (_playlist != null) {
                AudioItem item = null;
                if (_playlist.isValidIndex(trackIndex)) {
                    item = _playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER",
                                _playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds and caches the current time view on first use; does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (_currentTimeView == null) {
            _currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (_currentTimeView != null) {
            _currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the player and the local playlist, updates the icon, stores the mode
     * name and toasts the message; menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (_player != null) {
            _player.setRepeatMode(repeatMode);
        }
        if (_playlist != null) {
            _playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE reorders the local playlist. The player's list takes the new mode too and is
     * shuffled only when there is no local list or hasSameOrder says the two orders differ.
     * Switching to SEQUENTIAL only sets the mode on both lists without reordering here; the icon
     * and stored name follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (_playlist != null) {
            _playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                _playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (_player != null) {
            playerPlaylist = _player.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle = false;
                if (_playlist != null) {
                    if (!playerPlaylist.hasSameOrder(_playlist)) {
                        mustShuffle = true;
                    }
                } else {
                    mustShuffle = true;
                }
                if (mustShuffle) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTotalTimeText(String text) {
        if (_totalTimeView == null) {
            _totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (_totalTimeView != null) {
            _totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in _statusText before touching the view, so saved state and the receivers
     * see it even while the view cannot be found.
     */
    private void setTrackTitle(String text) {
        _statusText = text;
        if (_trackTitleView == null) {
            _trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (_trackTitleView != null) {
            _trackTitleView.setText(text);
        }
    }

    /**
     * One Toast is created lazily and reused, each call replacing its text and showing it again;
     * null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (_toast == null) {
                _toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (_toast != null) {
                _toast.setText(text);
                _toast.show();
            }
        }
    }

    /**
     * Both buttons share onClick, so the listener tells them apart by its which argument; a back
     * press or outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Shows a live stream's info through the handler. Non-empty metadata puts the current song
     * under the item title after a blank line and builds a listener block of status, current and
     * unique listeners, peak, maximum and bitrate, one per line. Empty metadata, which the error
     * path passes, keeps the plain title and empties the block so the dialog hides that section.
     * Artist, album and year are cleared so values from an earlier file lookup do not show.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        _trackInfoTask = null;
        _pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String LINE_SEPARATOR = System
                                .getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            _trackTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR
                                    + metadata.getSongTitle();
                        } else {
                            _trackTitle = item.title;
                        }
                        _trackShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + LINE_SEPARATOR
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + LINE_SEPARATOR
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + LINE_SEPARATOR
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + LINE_SEPARATOR
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        _trackTitle = item.title;
                        _trackShoutcast = "";
                    }
                    _trackArtist = "";
                    _trackAlbum = "";
                    _trackYear = "";
                    _trackDescription = item.description;
                    _trackInfoScrollY = 0;
                    _showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // After onError has recorded this url as the last failure the check is false,
                    // so failed lookups are logged with the "Invalid 7.html" label.
                    if (isDifferentFromLastBad(item.url)) {
                        AnalyticsHelper.trackGoogleEvent(ACTIVITY_TYPE,
                                "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent(ACTIVITY_TYPE,
                                "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * With the refresh item present its action view becomes the progress layout and the deferred
     * flag is cleared; without it the flag is set so onCreateOptionsMenu can start the animation
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (_refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(_refreshMenuItem, R.layout.refresh_progress);
            _refreshAnimating = false;
        } else {
            _refreshAnimating = true;
        }
    }

    /**
     * Removes the progress view if the item exists and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (_refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(_refreshMenuItem, (View) null);
        }
        _refreshAnimating = false;
    }

    private void startBlinking() {
        if (_blinkTimer != null) {
            _blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time visible, since a blink may have left it hidden; nothing
     * happens while the time view has not yet been found.
     */
    private void stopBlinking() {
        if (_blinkTimer != null && _currentTimeView != null) {
            _blinkTimer.stop();
            _currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the bar to 0 and shows "0:00"; the total time label is left as it is.
     */
    private void resetSeekBar() {
        if (_seekBar == null) {
            _seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (_seekBar != null) {
            _seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Pause is shown only when the player reports playing and it is playing this playlist;
     * otherwise play is shown. One of the two buttons is visible and the other gone, so they never
     * show together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlaybackActive();
        ImageButton playButton = _playButton;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            _playButton = playButton;
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        ImageButton pauseButton = _pauseButton;
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            _pauseButton = pauseButton;
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches an adapter on the first call and later only swaps in the current playlist, then
     * scrolls to the row saved by savePlaybackState. With a pending initial start it plays row 0
     * when the player is stopped, or paused on a different playlist, and clears the flag either
     * way.
     */
    private void updateRecyclerView() {
        if (_recyclerView != null) {
            if (_recyclerView.getAdapter() == null) {
                _recyclerView.setAdapter(new PlaylistAdapter(this, this, this, _playlist,
                        R.layout.audio_list_row_audio180317));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(_playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
                if (_layoutManager != null) {
                    _layoutManager.scrollToPosition(listIndex);
                }
            }

            if (_needsInitialSeek && _playlist != null && _player != null) {
                boolean isMatch = _playlist.isSamePlaylist(_player.getPlaylist());
                if (_player.isStopped() ||
                        (_player.isPaused() && !isMatch)) {
                    playTrack(0);
                }
                _needsInitialSeek = false;
            }
        }
    }

    /**
     * ONE_TRACK has its own drawable; OFF and ALL_TRACKS share the plain repeat drawable and
     * differ only by colour, the inactive icon colour for OFF and the accent for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    imageView.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_one_black_24dp));
                    imageView.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                    imageView.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Refreshes the seek bar from the player. The bar is found again on each call and enabled only
     * while isPlaybackActive. Once the player is prepared, the maximum becomes the duration and
     * both labels are filled, -1 showing as "0:00"; while playing, _progressUpdater is scheduled
     * one second later. A fresh change listener is installed each call and the play and pause
     * buttons are updated last.
     */
    private void updateSeekBar() {
        _seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (_seekBar != null) {
            if (_player != null && isPlaybackActive()) {
                _seekBar.setEnabled(true);
                if (_player.isPrepared()) {
                    _seekBar.setMax(_player.getDuration());
                    // The title is reloaded only when its view reference is null, which playTrack
                    // and onStop arrange.
                    if (_trackTitleView == null) {
                        setTrackTitle(_player.getNowPlayingText());
                    }
                    int position = _player.getPosition();
                    if (position != -1) {
                        _seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        _seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = _player.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (_player.isPlaying()) {
                        _seekBar.postDelayed(_progressUpdater, 1000);
                    }
                } else {
                    _seekBar.setProgress(0);
                }
                _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek; progress set by code arrives with fromUser false.
                        // If playback is no longer active the label moves but the player is not
                        // told.
                        if (fromUser && _player != null) {
                            if (isPlaybackActive()) {
                                _player.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(_player.isPlaying());
            } else {
                _seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE only recolours with the accent and keeps the current drawable; the other modes reset
     * the drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.
                            ic_shuffle_black_24dp));
                    imageButton.setColorFilter(_iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Called by the base class with theme colours; a background of -1 leaves the controls'
     * background untouched, and the foreground colour goes to the one-argument overload, where -1
     * means use the toolbar theme's colour.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            _backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(_backgroundColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings screen returns here; if the permission is now held and a request
        // is pending, the storage step follows with the stored code and row, otherwise the pending
        // state is dropped.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (canWriteSettings()) {
                if (_pendingPermissionCode != -1 && _pendingTrackIndex != -1) {
                    requestStoragePermission(_pendingPermissionCode, _pendingTrackIndex);
                }
            } else {
                _pendingPermissionCode = -1;
                _pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the shown playlist to the player and starts its current row, or row 0
                // without a playlist; nothing happens until the player is connected.
                if (_player != null) {
                    _player.setPlaylist(_playlist);
                    _player.playerType = 0;
                    Intent intent = new Intent(_player.getPlayAction(),
                            null, Audio180317.this, _player.getClass());
                    int playIndex = _playlist != null ? _playlist.getCurrentIndex() : 0;
                    intent.putExtra(TRACK_INDEX_KEY, playIndex);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getString(R.string.Audio180317_activity_title);
                    AnalyticsHelper.logLabeledEvent(EVENT_LOG_PREFIX, "Play", "Audio180317");
                }
            } else if (id == R.id.pause) {
                if (_player != null) {
                    Intent intent = new Intent(_player.getPauseAction(),
                            null, Audio180317.this, _player.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (_player != null) {
                    Intent intent = new Intent(_player.getStopAction(),
                            null, Audio180317.this, _player.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next command the service while it plays this playlist; otherwise
                // they only move the local selection and redraw the rows, or toast when there is
                // no playlist.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(_player.getPreviousAction(),
                            null, Audio180317.this, _player.getClass());
                    startService(intent);
                } else if (_playlist != null) {
                    _playlist.previous();
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(_player.getNextAction(),
                            null, Audio180317.this, _player.getClass());
                    startService(intent);
                } else if (_playlist != null) {
                    _playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the stored mode
                // rather than the playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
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
                }
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action;
     * onCreateItemContextMenu adds groups 1 to 4 and 6. An id of -1 and any unknown group go to the
     * base class. Groups 1 to 4 report handled even when their action is not allowed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm go through the write-settings screen first
                    // when that permission is missing, and through the storage permission step
                    // afterwards or straight away.
                    if (_ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_RINGTONE, id);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (_notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION, id);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (_alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_ALARM, id);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    // Share builds text from the row's item, falls back to the station name when
                    // the text is empty, and opens the system share chooser with it.
                    if (_shareAllowed) {
                        String displayText = "";
                        Intent sendIntent = null;
                        if (_playlist != null) {
                            // id is a row index from onCreateItemContextMenu, which adds items only
                            // for indexes the playlist accepts.
                            AudioItem item = _playlist.getItem(id);
                            if (item != null) {
                                displayText = getTrackDisplayText(item);
                                if (displayText.length() == 0) {
                                    displayText = getString(R.string.listening_to,
                                            StationNameResolver.resolve(this, _stationIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, displayText);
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
                    handled = true;
                    break;
                case 6:
                    // Track info only records the item and shows the progress dialog;
                    // onPrepareDialog then starts the fetch that fills the info dialog.
                    if (_playlist != null) {
                        AudioItem item = _playlist.getItem(id);
                        if (item != null) {
                            item.type.isLiveStream();
                            _pendingTrack = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    // Download and play works only for downloadable files that are not live
                    // streams; it uses the bound cache service when there is one, or starts the
                    // service with a DOWNLOAD intent carrying the url and the autoplay flag.
                    if (_playlist != null) {
                        AudioItem item = _playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (_cacheService != null) {
                                _cacheService.download(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getString(R.string.Audio180317_activity_title);
                            AnalyticsHelper.logLabeledEvent(EVENT_LOG_PREFIX, "Play", "Audio180317");
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    // Same as the previous group but without autoplay.
                    if (_playlist != null) {
                        AudioItem item = _playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (_cacheService != null) {
                                _cacheService.download(item.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; with none the item is
                    // left as it is.
                    if (_playlist != null && _cacheService != null) {
                        AudioItem item = _playlist.getItem(id);
                        if (item != null) {
                            _cacheService.cancelDownload(item.url);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    // Both groups start the row as a tap on it would.
                    playTrack(id);
                    buildEventName();
                    getString(R.string.Audio180317_activity_title);
                    AnalyticsHelper.logLabeledEvent(EVENT_LOG_PREFIX, "Play", "Audio180317");
                    handled = true;
                    break;
                case 15:
                    playTrack(id);
                    buildEventName();
                    getString(R.string.Audio180317_activity_title);
                    AnalyticsHelper.logLabeledEvent(EVENT_LOG_PREFIX, "Play", "Audio180317");
                    handled = true;
                    break;
                case 16:
                    // Pause and stop act only on the row that is current in the player's playlist;
                    // other rows are still reported as handled.
                    if (_player != null && _playlist != null
                            && _playlist.isSamePlaylist(_player.getPlaylist()) && _playlist.isCurrentIndex(id)) {
                        _player.playerType = 0;
                        _player.setShouldResume(false);
                        startService(new Intent(_player.getPauseAction(), null, this, _player.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    if (_player != null && _playlist != null
                            && _playlist.isSamePlaylist(_player.getPlaylist()) && _playlist.isCurrentIndex(id)) {
                        _player.playerType = 0;
                        _player.setShouldResume(false);
                        startService(new Intent(_player.getStopAction(), null, this, _player.getClass()));
                    }
                    handled = true;
                    break;
                case 18:
                    // Restart: for the player's current row the player seeks to 0 and the cached
                    // progress resets; for other rows only the stored progress resets, and only
                    // with a bound cache service. Rows redraw only when something changed.
                    if (_player != null && _playlist != null) {
                        boolean changed;
                        if (_playlist.isSamePlaylist(_player.getPlaylist()) && _playlist.isCurrentIndex(id)) {
                            _player.playerType = 0;
                            _player.setShouldResume(false);
                            _player.seekTo(0);
                            if (_cacheService != null) {
                                _cacheService.setProgress(_playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (_cacheService != null) {
                            _cacheService.setProgress(_playlist.getUri(id), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (_playlist != null) {
                        // Deleting the cached copy goes through the bound service or, without it,
                        // a DELETE intent carrying the url.
                        AudioItem item = _playlist.getItem(id);
                        if (item != null) {
                            if (_cacheService != null) {
                                _cacheService.deleteItem(item.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180317_activity_title);

        // The controls stub is inflated with the music controls layout; an inflated id of NO_ID
        // keeps the id of that layout's root view.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each transport button sends its clicks to onClick.
        if (_playButton == null) {
            _playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (_playButton != null) {
            _playButton.setOnClickListener(this);
        }
        if (_pauseButton == null) {
            _pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (_pauseButton != null) {
            _pauseButton.setOnClickListener(this);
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

        _recyclerView = (RecyclerView) findViewById(R.id.recycler);
        _recyclerView.setHasFixedSize(true);
        _layoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(_layoutManager);

        boolean gettingTrackInfo = false;
        // Restores dialog and refresh state; gettingTrackInfo records whether a fetch or the info
        // dialog was active, so the load below can pass a zero maximum age.
        if (savedInstanceState != null) {
            _showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            _lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            _pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = _pendingTrack != null || _showingTrackInfo;
            _trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            _trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            _trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            _trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            _trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            _trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            _trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            _statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (_statusText != null) {
                setTrackTitle(_statusText);
            }
            _refreshAnimating = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_ACTION_READY_KEY);
            _needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            _playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        _needsInitialSeek = false;
        // Three start paths: an idle manager with an expandable list loads the saved file and the
        // list arrives by broadcast; an idle manager with a fixed list builds it directly from the
        // four resource arrays; a busy manager is left to finish and broadcast, with expandability
        // worked out only on a fresh start and the spinner shown while it expands.
        boolean isManagerBusy = Audio180317_PlaylistManager.isLoadingOrExpanding(
                this);

        if (!isManagerBusy) {
            _playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio180317_track_types,
                    R.array.Audio180317_track_files);
            if (_playlistExpandable) {
                _needRefresh = true;
                // One day's maximum age, or 0 while track info was showing or being fetched.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (_showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_STORAGE_KEY_FORMAT;
                builder = builder.withTracks(this,
                        R.array.Audio180317_track_files,
                        R.array.Audio180317_track_titles,
                        R.array.Audio180317_track_descriptions,
                        R.array.Audio180317_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                _playlist = builder.build();
                updateRecyclerView();
            }
        } else {
            if (savedInstanceState == null) {
                _playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio180317_track_types,
                        R.array.Audio180317_track_files);
                _needRefresh = _playlistExpandable;
            }
            if (Audio180317_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            _displayRotation = display.getRotation();
        }

        // -1 derives the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. The info dialog's view is stored for onPrepareDialog and its OK
     * and cancel both clear _showingTrackInfo. The progress dialog's cancel cancels a running
     * fetch and removes the dialog, so the next showDialog builds and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                _trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(_trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        _showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (_trackInfoTask != null) {
                            _trackInfoTask.cancel(true);
                            _trackInfoTask = null;
                            _pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon, or removed from the menu.
        if (_shareMenuShown) {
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

        // The refresh item is kept only while _needRefresh, and a deferred animation starts now;
        // otherwise the item reference is nulled so later start requests are only recorded.
        if (_needRefresh) {
            _refreshMenuItem = menu.findItem(R.id.refresh);
            if (_refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            _refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running info fetch and drops the player reference so nothing refers to the
        // service after destruction.
        if (_trackInfoTask != null) {
            _trackInfoTask.cancel(true);
            _trackInfoTask = null;
        }
        _pendingTrack = null;

        _player = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the player's current row.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlaybackActive(), _player, _layoutManager);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll row and player state before asking the manager to
                // expand, then logs the event.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio180317_activity_title);
                AnalyticsHelper.logLabeledEvent(EVENT_LOG_PREFIX, "Refresh", "Audio180317");
                AnalyticsHelper.trackGoogleEvent(ACTIVITY_TYPE, "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu items work only with a playlist; without one they report not handled
                // and reach the base class.
                if (_playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (_playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (_playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share uses the player's now-playing text when it is prepared, unless that text
                // is the no_track string, plus the url when the current item allows it; otherwise
                // the current playlist item's text; with neither, the station name.
                String displayText = "";
                if (_player != null && _player.isPrepared()) {
                    String title = _player.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        displayText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = _player.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (displayText.length() > 0) {
                            displayText += " ";
                        }
                        displayText += item2.url;
                    }
                } else if (_playlist != null && _playlist.getCurrentIndex() != -1) {
                    displayText = getTrackDisplayText(_playlist.getCurrentItem());
                }
                if (displayText.length() == 0) {
                    displayText = getString(R.string.listening_to,
                            StationNameResolver.resolve(this, _stationIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, displayText);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                // Shuffle items change the mode but report not handled, so the base class also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (_player != null) {
                    Intent intent = new Intent(_player.getStopAction(),
                            null, Audio180317.this, _player.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and player state on each pause and clears the retain flag.
        super.onPause();
        savePlaybackState();
        _retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the _track fields while it is showing; each section has a
        // heading, a divider and a text, all shown for a non-empty value and all hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (_showingTrackInfo && _trackInfoView != null) {
                TextView titleTextView = (TextView)
                        _trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the no-title placeholder instead.
                    if (_trackTitle != null && _trackTitle.length() > 0) {
                        titleTextView.setText(_trackTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View header;
                View line;
                TextView text;

                header = _trackInfoView.findViewById(R.id.artist_heading);
                line = _trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) _trackInfoView.findViewById(R.id.artist_text);
                if (_trackArtist != null && _trackArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(_trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = _trackInfoView.findViewById(R.id.album_heading);
                line = _trackInfoView.findViewById(R.id.album_line);
                text = (TextView) _trackInfoView.findViewById(R.id.album_text);
                if (_trackAlbum != null && _trackAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(_trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = _trackInfoView.findViewById(R.id.year_heading);
                line = _trackInfoView.findViewById(R.id.year_line);
                text = (TextView) _trackInfoView.findViewById(R.id.year_text);
                if (_trackYear != null && _trackYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(_trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = _trackInfoView.findViewById(R.id.shoutcast_heading);
                line = _trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) _trackInfoView.findViewById(R.id.shoutcast_text);
                if (_trackShoutcast != null && _trackShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(_trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = _trackInfoView.findViewById(R.id.description_heading);
                line = _trackInfoView.findViewById(R.id.description_line);
                text = (TextView) _trackInfoView.findViewById(R.id.description_text);
                if (_trackDescription != null && _trackDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(_trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post so it runs after the view
                        // has laid out the new description text.
                        final ScrollView scrollView = (ScrollView)
                                _trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, _trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Preparing the progress dialog starts the fetch for _pendingTrack. Live streams use
            // RemoteTrackInfoTask2, unless their url is the last failed one, which shows empty
            // info at once; files use a metadata listener with AssetInfoTask for assets or
            // RemoteTrackInfoTask otherwise.
            final AudioItem item = _pendingTrack;
            if (item != null) {
                boolean isRemote = item.type.isLiveStream();
                if (isRemote) {
                    if (isDifferentFromLastBad(item.url)) {
                        _pendingTrack = item;
                        RemoteTrackInfoTask2.DownloadListener2 metadataListener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // This page is not asked again; the result shows empty.
                                _lastBadHtml = url;
                                showTrackInfo(item, TrackMetadata2.empty());
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(metadataListener);
                        _trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    _pendingTrack = item;
                    // The file listener clears the task and pending item, then on the handler
                    // removes the progress dialog and fills the fields from the metadata, or from
                    // the item title with empty album, artist and year when none came back; the
                    // listener block is cleared and the description comes from the item.
                    MetadataListener trackInfoListener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata trackInfo) {
                            _trackInfoTask = null;
                            _pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        if (trackInfo != null) {
                                            _trackTitle = trackInfo.title;
                                            _trackAlbum = trackInfo.album;
                                            _trackArtist = trackInfo.artist;
                                            _trackYear = trackInfo.year;
                                        } else {
                                            _trackTitle = item.title;
                                            _trackAlbum = "";
                                            _trackArtist = "";
                                            _trackYear = "";
                                        }
                                        _trackShoutcast = "";
                                        _trackDescription = item.description;
                                        _trackInfoScrollY = 0;
                                        _showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        _trackInfoTask = task;
                        try {
                            String file = item.url;
                            // An asset path is prefixed with the playlist folder: folder "sounds"
                            // and url "a.mp3" open "sounds/a.mp3"; a null or empty folder opens
                            // the url as it is.
                            String folder = _playlist != null ? _playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // Failure to open the asset ends the flow without an info dialog:
                            // pending state is cleared, the progress dialog removed through the
                            // handler and the error logged.
                            e.printStackTrace();
                            _trackInfoTask = null;
                            _pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        AnalyticsHelper.trackGoogleEvent(ACTIVITY_TYPE,
                                                "Show Track Info", "Error (IOException)");
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoListener);
                        _trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed through a post and the error logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent(ACTIVITY_TYPE,
                        "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; the OFF entry is the default for
        // any repeat mode outside the switch.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeMenuItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeMenuItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        modeMenuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeMenuItem = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(modeMenuItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result reuses the row stored in _pendingTrackIndex; a denial or an empty result does
        // nothing, and the pending state is cleared after any code, including ones forwarded to
        // the base class.
        switch (requestCode) {
            case REQUEST_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(_pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(_pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(_pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        _pendingPermissionCode = -1;
        _pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-based lists act on restart: an EXPANDED status expands again and SAVED
        // reloads the file with a one-day maximum age; other statuses leave the list alone.
        if (_playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio180317_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        _retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is stored only when present, so onCreate reads null back otherwise.
        if (_pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, _pendingTrack);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, _lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, _showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate reads 0.
        if (_showingTrackInfo && _trackInfoView != null) {
            View scrollView = _trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                _trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, _trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, _trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, _trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, _trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, _trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, _trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, _trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, _refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, _needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, _playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, _statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        _playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player service with the START action unless a bind is done or under way;
        // playerConnection fills _player when it connects.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Registers the player, ringtone and playlist-manager receivers; the fields were nulled in
        // onStop, so each start registers them again.
        if (_audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _audioServiceReceiver = new AudioServiceReceiver();
            if (_audioServiceReceiver != null) {
                registerReceiver(_audioServiceReceiver, filter);
            }
        }
        if (_ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _ringtoneReceiver = new SetRingtoneReceiver();
            if (_ringtoneReceiver != null) {
                registerReceiver(_ringtoneReceiver, filter);
            }
        }
        if (_playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _playlistReceiver = new PlaylistManagerReceiver();
            if (_playlistReceiver != null) {
                registerReceiver(_playlistReceiver, filter);
            }
        }

        // Before the connection _player is null and this disables the bar; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only manager-based lists, and only when the manager is not already saving or
        // expanding.
        if (_playlistExpandable && !Audio180317_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (_cacheSyncTask != null) {
            _cacheSyncTask.cancel(true);
            _cacheSyncTask = null;
        }
        // The player is unbound only if the bind completed; both flags are reset so onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        _cacheService = null;
        if (_audioServiceReceiver != null) {
            unregisterReceiver(_audioServiceReceiver);
            _audioServiceReceiver = null;
        }
        if (_ringtoneReceiver != null) {
            unregisterReceiver(_ringtoneReceiver);
            _ringtoneReceiver = null;
        }
        if (_playlistReceiver != null) {
            unregisterReceiver(_playlistReceiver);
            _playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        _trackTitleView = null;
        _seekBar = null;

        // Stops the spinner and the blink and leaves the time label visible.
        stopRefreshAnimation();
        if (_blinkTimer != null) {
            _blinkTimer.stop();
        }
        if (_currentTimeView != null) {
            _currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType() {
        return ACTIVITY_TYPE;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Rows outside the playlist get no menu. Each entry uses its group for the action and the
        // row index as item id, which onContextItemSelected reads back; the info entry needs an
        // item, and the ringtone entry also needs a phone radio.
        if (_playlist != null && _playlist.isValidIndex(itemIndex)) {
            AudioItem item = _playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (_ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (_notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (_alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (_shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getString(R.string.Audio180317_activity_title);
            AnalyticsHelper.logLabeledEvent(EVENT_LOG_PREFIX, "Play", "Audio180317");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180317_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isEnabled(this, "none");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private Runnable _progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs one second after being posted, moves the bar and label to the player's position
            // and posts itself again while playing, so the chain ends when playback stops or the
            // player or bar is gone.
            if (_player != null) {
                if (_seekBar != null) {
                    int position = _player.getPosition();
                    if (position != -1) {
                        _seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        _seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (_player.isPlaying()) {
                        _seekBar.postDelayed(_progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blinks the current time while playback is paused
    private RepeatingTask _blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible; stopBlinking forces it
            // visible again.
            if (_currentTimeView != null) {
                if (_blinkOn) {
                    _currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    _currentTimeView.setVisibility(View.INVISIBLE);
                }
                _blinkOn = !_blinkOn;
            }
        }
    });

    /**
     * Reconciles cache entries with the disk and the player on a worker thread, reading the
     * activity's fields through activity, which must be set before execute. doInBackground returns
     * whether any entry changed, and onPostExecute, on the main thread, then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio180317 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean isDirty = false;
            // Nothing happens without a playlist or a bound cache service; storage readability and
            // writability are read once for the whole pass.
            if (activity._playlist != null) {
                final AudioCacheService cacheService = activity._cacheService;
                if (cacheService != null) {
                    boolean storageReadable = NetworkUtils.isStorageReadable();
                    boolean storageWritable = NetworkUtils.isStorageWritable();
                    if (activity._player != null) {
                        boolean isPlaylist = activity._playlist.isSamePlaylist(activity._player.getPlaylist());
                        AudioItem playerItem;
                        if (isPlaylist) {
                            playerItem = activity._player.getCurrentItem();
                        } else {
                            // When the player is on another playlist an empty item is compared
                            // instead, and the status changes below also test isPlaylist.
                            playerItem = AudioItem.empty();
                        }
                        int nCount = activity._playlist.size();
                        for (int i = 0; i < nCount; ++i) {
                            // Checked on each row so that cancellation in onStop ends the pass
                            // early.
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity._playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                boolean isCurrentTrack = item.isSameTrack(playerItem);
                                if (cacheService.contains(url)) {
                                    CacheItem cacheItem = cacheService.getItem(url);
                                    // The cached flag is cleared when
                                    // NetworkUtils.isStorageReadable() is false or the cached file
                                    // no longer exists.
                                    if (cacheItem.cached && (!storageReadable || !activity.isCachedFile(cacheService, url))) {
                                        cacheService.setCached(url, false);
                                        isDirty = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued downloads restart only when storage is writable and the
                                    // item is downloadable and not live.
                                    if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            cacheService.download(item.url, false, false);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        // A row marked playing or streaming that is not the
                                        // player's current track is set to STOPPED.
                                        if (!isPlaylist || !isCurrentTrack) {
                                            cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            isDirty = true;
                                        }
                                    }
                                }
                                // The player's current row becomes STREAMING or PLAYING while it
                                // plays and PAUSED while paused, whether or not its url already
                                // had a cache entry.
                                if (isPlaylist && isCurrentTrack) {
                                    if (activity._player.isPlaying()) {
                                        if (activity._player.isStreaming()) {
                                            cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            isDirty = true;
                                        } else {
                                            cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            isDirty = true;
                                        }
                                    } else if (activity._player.isPaused()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        isDirty = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a player only the cached flags are checked against storage and
                        // disk.
                        int nCount = activity._playlist.size();
                        for (int i = 0; i < nCount; ++i) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity._playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                if (cacheService.contains(url)) {
                                    CacheItem cacheItem = cacheService.getItem(url);
                                    if (cacheItem.cached) {
                                        if (!storageReadable || !activity.isCachedFile(cacheService, url)) {
                                            cacheService.setCached(url, false);
                                            isDirty = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(isDirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean o = (Boolean) result;
            // A cancelled task changes nothing on screen.
            if (!isCancelled()) {
                if (o != null) {
                    boolean isDirty = o.booleanValue();
                    if (isDirty && activity._recyclerView != null) {
                        RecyclerView.Adapter adapter = activity._recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles player service broadcasts; all are ignored unless isPlaybackActive, so events about
     * another playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = parsePlaybackState(state);
                    // An unknown state returns before the row redraw below.
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the now-playing text and the pause button and resets the
                        // bar and label to zero.
                        case Preparing:
                            if (_player != null) {
                                setTrackTitle(_player.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (_seekBar != null) {
                                _seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar, shows play and blanks the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (_statusText != null && !_statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused leaves the position as it is and blinks the time until
                            // another state stops it.
                            startBlinking();
                            break;
                    }
                    // After each known state change the rows redraw to show the new status.
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (_seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        _seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while the player is stopped, a
                    // non-empty text blanks the title instead, unless the title already shows
                    // no_track, in which case the text is shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (_player != null && _player.getState() == AudioService.PlaybackState.Stopped) {
                        if (_statusText != null && !_statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    // An error message replaces the title line.
                    if (error != null) {
                        setTrackTitle(error);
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

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder, marks it bound, refreshes the bar and starts
            // blinking if it is already paused.
            _player = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (_player.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (_playlist != null && _player != null) {
                Playlist playerPlaylist = _player.getPlaylist();
                // A non-empty player playlist that matches the shown one is adopted as _playlist
                // and given to the adapter, so screen and player share one object; a non-matching
                // non-empty one is left alone, and an empty or missing one receives the shown
                // list.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (_playlist.isSamePlaylist(playerPlaylist)) {
                        _playlist = playerPlaylist;
                        _player.playerType = 0;
                        _player.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    _player.setPlaylist(_playlist);
                    _player.playerType = 0;
                    _player.setShouldResume(false);
                }
                // A pending initial start plays row 0 once the player is available.
                if (_needsInitialSeek) {
                    playTrack(0);
                    _needsInitialSeek = false;
                }
            }
            // Icons show the stored modes whether or not a playlist exists yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; onStop decides whether to unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the cache listener when the service goes away.
            _cacheBound = false;
            _cacheListener = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the cache service from the binder, marks it bound and queues saving of the
            // cache data file.
            _cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            _cacheBound = true;
            _cacheService.queueSave(CACHE_DATA_FILENAME);
            // Reconcile the rows with the cache and the player now that both can be read
            _cacheSyncTask = new CacheSyncTask();
            _cacheSyncTask.activity = Audio180317.this;
            _cacheSyncTask.execute();
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before _playlist is replaced: true when a player exists and either has
                // no playlist or has the one this screen showed until now.
                boolean samePlaylist = _player != null &&
                        (_player.getPlaylist() == null ||
                                _player.getPlaylist().isSamePlaylist(_playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Audio180317_PlaylistManager.getCurrentPlaylist();

                if (intentPlaylist != null) {
                    // The stored modes are applied to the new list, so the user's choices win over
                    // whatever the loaded list held.
                    _playlist = intentPlaylist;

                    _playlist.repeatMode = repeatMode;
                    _playlist.shuffleMode = shuffleMode;
                    applyPlaylist(_playlist);

                    updateRecyclerView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager after it is shown.
                    savePlaylist();
                    // A player that followed the old list receives the new one; one on another
                    // playlist keeps it.
                    if (samePlaylist) {
                        _player.setPlaylist(_playlist);
                        _player.playerType = 0;
                    }
                    updateSeekBar();
                    if (_player != null && isPlaybackActive()) {
                        if (_player.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = _player != null &&
                        (_player.getPlaylist() == null ||
                                _player.getPlaylist().isSamePlaylist(_playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Audio180317_PlaylistManager.getCurrentPlaylist();

                if (intentPlaylist != null) {
                    _playlist = intentPlaylist;

                    _playlist.repeatMode = repeatMode;
                    _playlist.shuffleMode = shuffleMode;
                    // No save follows here, since the expand request already asked the manager to
                    // save after expanding.
                    applyPlaylist(_playlist);

                    updateRecyclerView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        _player.setPlaylist(_playlist);
                        _player.playerType = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                // Of the error statuses only ERROR_EXPANDING has an effect, stopping the spinner;
                // unknown or missing statuses are ignored.
                PlaylistStatus statusEnum = parsePlaylistStatus(status);
                if (statusEnum != null) {
                    switch (statusEnum) {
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

}
