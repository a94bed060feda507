/*
 * Drives a playlist screen for audio tracks. It shows the tracks in a RecyclerView and mirrors a
 * bound AudioService in a control bar with a seek bar, time labels, play/pause, previous/next and
 * shuffle/repeat indicators, and it reconciles each row's cache state with a bound
 * AudioCacheService. Playlists are either built straight from resource arrays or, when expandable,
 * loaded or expanded by Audio180266_PlaylistManager. The manager is driven by start intents and
 * answers with broadcasts that PlaylistManagerReceiver turns into a new local playlist, which
 * syncPlaylistState then hands to the service. onStart binds both services and registers three
 * receivers, and onStop undoes that, so service and view fields can be null or stale outside that
 * span. Shuffle and repeat modes live in one preference file, scroll position and player state in
 * the activity's own preferences, and track-info dialog state in the instance-state bundle.
 */
package com.mivorio.dev531164.app555936;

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

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-bar click listener and the adapter's row-click and context-menu
 * callbacks; the row callbacks receive adapter positions, which are used directly as playlist
 * indexes throughout.
 */
public class Audio180266 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Last text put in the title line by setTrackTitle; kept in the instance-state bundle and
     * compared with the no_track string to decide whether stopped-state events clear the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and onStop; together with
     * serviceStartRequested it keeps onStart from binding a second time while a bind is still
     * pending.
     */
    private boolean serviceBound;
    /**
     * Taken from the binder on connection; onStop unbinds without clearing it and only onDestroy
     * sets it back to null, so a non-null value does not prove the service is currently bound.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection and cleared in onStop; while it is null, the download and
     * delete commands fall back to start intents for AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started each time the cache service connects; onStop cancels it, and the
     * pass checks for cancellation before each row.
     */
    private PlaylistCacheTask cacheSyncTask;
    private static boolean autoPlayEnabled = true;
    /**
     * Content view of the track-info dialog, created in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved only while the dialog shows and reapplied
     * after layout in onPrepareDialog; each new fetch result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog; onPrepareDialog hides every section whose text is null or
     * empty, and all of them are carried across recreation in the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, and cleared when a result is shown or the fetch is
     * cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata fetch; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared once a result is shown.
     */
    Cancelable trackInfoTask;

    /**
     * Static, so one ad gate is shared by every instance of this screen.
     */
    private static MivorioActivity.AdHelper adGate = new MivorioActivity.AdHelper();
    /**
     * Managed dialog ids for showDialog and removeDialog: 2 shows the fetched track info, 3 shows
     * a progress dialog whose preparation starts the fetch.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GET_TRACK_INFO_ID = 3;
    /**
     * Names the shared preference file returned by getPrefs, which holds the shuffle and repeat
     * mode names under the two keys below.
     */
    private static final String SETTINGS_KEY = "com.mivorio.dev531164.app555936.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences from getPreferences, a different store from getPrefs:
     * the first fully visible row, the player state name and the current track index.
     */
    private static final String POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Storage-permission request codes, which are also kept in pendingRingtoneType;
     * onRequestPermissionsResult and setTrackAsSound map 1, 2 and 3 to the ringtone, notification
     * and alarm types.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code used when opening the system write-settings screen; its result comes back
     * through onActivityResult.
     */
    private static final int PERMISSION_TO_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Context-menu group ids: onCreateItemContextMenu adds each item with one of these as its
     * group and the row position as its item id, and onContextItemSelected decodes both.
     */
    private static final int COMMAND_RINGTONE = 1;
    private static final int COMMAND_NOTIFICATION_SOUND = 2;
    private static final int COMMAND_ALARM_SOUND = 3;
    private static final int COMMAND_SHARE = 4;
    private static final int COMMAND_TRACK_INFO = 6;
    private static final int COMMAND_DOWNLOAD_AND_PLAY = 11;
    private static final int COMMAND_DOWNLOAD = 12;
    private static final int COMMAND_CANCEL_DOWNLOAD = 13;
    private static final int COMMAND_PLAY = 14;
    private static final int COMMAND_PLAY_HQ = 15;
    private static final int COMMAND_PAUSE = 16;
    private static final int COMMAND_STOP = 17;
    private static final int COMMAND_RESTART = 18;
    private static final int COMMAND_DELETE_CACHED_COPY = 19;
    /**
     * Passed to StationNameResolver when a share text would otherwise be empty; -1 is the only
     * value set in this class.
     */
    int shareSourceId = -1;
    /**
     * Hold a request code from 1 to 3 and a row index while permission dialogs are open, or -1 for
     * none; the dialog, permission and settings handlers set both back to -1 when a request
     * completes or is declined.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int controlsBackgroundColor;

    /**
     * One Toast reused by showToast, so quick repeated taps replace the shown message instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and for inactive indicators; both start at the same value and are
     * recomputed by applyThemeColors at the end of onCreate.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Lower-cases the literal type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return String.valueOf("Audio".toLowerCase()) + "_event";
    }

    /**
     * Row list and its layout manager, assigned in onCreate before any receiver is registered or
     * any click can arrive.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist this screen shows; it is replaced by loads, expansions and by the service's own
     * object when both describe the same list, so matching across copies goes through
     * isSamePlaylist.
     */
    private Playlist playlist;
    private CacheListener pendingCacheTask;
    private boolean cacheServiceBound = false;
    /**
     * Set when a bind to the audio service is issued and cleared in onStop, so onStart does not
     * issue a second bind before the first connects.
     */
    private boolean serviceStartRequested = false;
    /**
     * Context-menu entries for ringtone, notification and alarm only appear and only act when
     * these flags are true; they default to false, while sharing defaults to true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onRestart reloads, onStop saves and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistList or service connection starts the first track;
     * onCreate clears it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset by onPause.
     */
    private boolean retainingInstance;
    private boolean showShareAction = true;
    /**
     * Refresh action captured in onCreateOptionsMenu, or null before the menu exists or when the
     * refresh action was removed; both spinner methods go through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed so onCreateOptionsMenu can
     * start it; it is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; onCreate sets it from playlistExpandable
     * or restores it from the bundle.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility phase of the paused time label; the blink runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity, so runnables posted to it from fetch callbacks run on
     * the main thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track-info dialog is open; set when a result is shown and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Url of the last live-stream status page whose fetch failed for a reason other than the
     * network; isNewTrackInfoHtml skips refetching it, and volatile makes writes from any thread
     * visible.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, persists the mode name and toasts when a message is given. The service copy is
     * reshuffled only when its order differs from the local one, so when both are the same object
     * the order just shuffled locally is kept rather than shuffled twice.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The stored name is what getPlaybackOrder, the options menu and later playlist builds
        // read back, so the preference is the one place the mode is kept between screens.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaybackOrder for repeat: the service is told through its setter, the
     * local playlist by its field, then the indicator, the preference and the optional toast
     * follow.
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
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so choices
     * made with the indicator buttons also show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                Playlist.ShuffleMode playOrder = getPlaybackOrder();
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL)
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                // A stored repeat mode not covered by the named cases falls back to checking the
                // off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so the returned value comes from the superclass; the
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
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
            case R.id.refresh:
                // Saves scroll and player state first, then asks the manager to rebuild the
                // playlist; the rebuilt list arrives later through the PLAYLIST_EXPANDED
                // broadcast.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio180266_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180266");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action and class come from the bound service, so nothing is sent
                    // before it has connected.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;
            // Share text comes from the service when it has a prepared track, otherwise from this
            // playlist's current row, and falls back to a station name when still empty. Example:
            // now-playing text "Song" on an item that shares its url gives "Song" wrapped by the
            // listening_to string, then a space, then the url.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared, leaving only the url when the item
                    // shares one.
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to,
                            StationNameResolver.resolve(this, shareSourceId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored; the playlist and
     * service fallbacks apply only when getPrefs returns null. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playbackOrder = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playbackOrder == null) {
            if (playlist != null)
                playbackOrder = playlist.shuffleMode;
            else if (audioService != null)
                playbackOrder = audioService.getShuffleMode();
            else
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Same lookup as getPlaybackOrder for the repeat mode, defaulting to OFF when nothing is
     * stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode
                    .valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Maps the storage-permission request code back to a ringtone type and retries setTrackAs for
     * the remembered row when the first result is granted. The pending values are cleared
     * afterwards for every request code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * SHUFFLE only switches the tint to the active colour and keeps the current drawable; the
     * other cases reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the single-repeat drawable, so every other case sets the plain repeat
     * drawable back; the active modes use primaryColor and OFF the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this,
                                    R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds a playlist from an expander carrying this screen's key, the stored modes and the
     * class name, parks it in Audio180266_PlaylistManager, and starts the manager with the four
     * resource arrays and the playlist file name. SAVE_AFTER_EXPANDING is set on the intent, and
     * the PLAYLIST_EXPANDED handler, unlike the loaded one, does not call savePlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio180266_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180266/playlist_555936_531164_180266";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio180266_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180266_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180266_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180266_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180266_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180266_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        showRefreshSpinner();
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, plus the playlist's player state and current index; refreshPlaylistList
     * scrolls back to that row. Nothing is written before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(POSITION_KEY, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState
                                .name());
                        editor.putInt(CURRENT_TRACK_KEY,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves what the managed track-info dialogs need after recreation: the item being fetched, the
     * dialog texts, the scroll offset while the dialog shows, and the spinner, refresh and status
     * values that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_ITEM,
                    gettingTrackInfoItem);
        outState.putString(LAST_BAD_7_HTML, lastBadTrackInfoHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read from the live dialog only while it shows; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are refreshed on return to the screen: a manager status of
     * EXPANDED triggers a new expansion and SAVED reloads the file with a maximum age of 24 × 60 ×
     * 60 × 1000 = 86,400,000 ms; any other status keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180266_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Persists scroll and player state on every pause; retainingInstance is reset here and set
     * again by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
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

    /**
     * Undoes what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache pass, unbinds both services, unregisters the three
     * receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio180266_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing serviceStartRequested lets the next onStart bind again.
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
        // Nulling the cached views makes setTrackTitle and updateSeekBar look them up again, a
        // null trackTitleView makes updateSeekBar reload the title from the service, and with
        // seekBar null the progress loop ends at its next tick.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
        // The blink timer is started again by onServiceConnected when the service is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the audio service with the START action and player type 0 unless it is already bound
     * or a bind is pending; the connection callback finishes the setup. The cache service is bound
     * on every start, and its connection launches the cache pass.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only when its field is null, matching onStop, which unregisters
        // and nulls all three.
        if (audioServiceReceiver == null) {
            // Service broadcasts for AudioServiceReceiver, which ignores them unless the service
            // holds this screen's playlist.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // Syncs the seek bar with whatever service reference is held; without one it is disabled
        // until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Turns manager broadcasts into playlist changes: a loaded or expanded playlist replaces the
     * local one, a failed load leads to a fresh expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service counts as serving this screen
                // when it has no playlist or holds the same list as the old local one, and only
                // then is it given the new list.
                boolean isPlaylistActive = audioService != null &&
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist currentPlaylist = Audio180266_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncPlaylistState(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted playlist is sent back to the manager's SAVE action right away.
                    savePlaylist();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // A paused service playing this list gets its blinking time label back, since
                    // onStop stopped the blink timer.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager could not load a saved file, the list is rebuilt by expansion
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for a loaded playlist, but without saving or a seek-bar
                // refresh; the spinner is hidden even when the manager has no playlist parked.
                boolean isPlaylistActive = audioService != null &&
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist currentPlaylist = Audio180266_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncPlaylistState(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen, by ending the spinner that expandPlaylist started.
                String statusString = intent
                        .getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from service broadcasts, but only while the service holds this
     * screen's playlist, so playback of another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    // The STATE extra must name a PlaybackState constant; valueOf throws when it
                    // is missing or unknown.
                    String stateString = intent
                            .getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // A track is loading: show its title, show pause, stop blinking and put
                        // the position back to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0" + ":" + "00");
                            break;
                        // Zeroes progress and shows play; the title is cleared unless it already
                        // shows the no_track placeholder.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar restarts the one-second progress loop for the track now
                        // playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // updateSeekBar sets the bar's maximum from the service duration, so the
                    // position extra is taken in the same units as the bar.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent
                            .getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder; a non-empty one is blanked
                    // while the service is stopped and the title shows something other than the
                    // placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    // Shows the service's error message in the title line; a missing message
                    // leaves the title unchanged.
                    String message = intent
                            .getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist; pause and stop only send their action and need a connected service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio180266_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180266");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the local selection moves and rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for
                // each new mode.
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
     * Builds the row menu with the command as group id and the row position as item id, which
     * onContextItemSelected relies on; an invalid position or missing playlist leaves the menu
     * empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(COMMAND_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasNoCellRadio(), which is true when no
            // TelephonyManager is available or the phone type is anything other than
            // PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasNoCellRadio()) {
                menu.add(COMMAND_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(COMMAND_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(COMMAND_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
                menu.add(COMMAND_SHARE, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; any other position plays that row and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getString(R.string.Audio180266_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180266");
        }
    }

    /**
     * Share is either pinned to the action bar with its icon or removed; the refresh action is
     * kept only when needRefreshAction is set, and then picks up a spinner requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            if (startProgressWhenReady)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns through the superclass's createOptionsMenu helper with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Decodes the row from the item id and the command from the group id; an item id of -1 and
     * unknown groups go to the superclass. Every known command counts as handled, even when one of
     * its checks stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm first need WRITE_SETTINGS, then storage
                // permission in setTrackAsSound. Example: notification sound on row 5 without the
                // setting stores 2 and 5, opens the system screen with request 50, and
                // onActivityResult resumes with setTrackAsSound(2, 5).
                case COMMAND_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setTrackAsSound(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        else
                            requestSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                    break;
                case COMMAND_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            setTrackAsSound(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                        else
                            requestSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    break;
                case COMMAND_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            setTrackAsSound(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                        else
                            requestSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    }
                    break;
                // Shares one row's formatted text, falling back to the station name when the text
                // is empty; a missing playlist or row shows an error toast instead.
                case COMMAND_SHARE: {
                    Intent sendIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNameResolver.resolve(this, shareSourceId));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                }
                // Showing the progress dialog starts the fetch, because onPrepareDialog reads
                // gettingTrackInfoItem and picks the fetch type.
                case COMMAND_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            gettingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                    break;
                // Live streams and non-downloadable items are skipped; a bound cache service is
                // called directly, otherwise the cache service is started with an intent that asks
                // for autoplay.
                case COMMAND_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio180266_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180266");
                        }
                    }
                    break;
                // Same checks as download-and-play, but the intent form asks for no autoplay.
                case COMMAND_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            AudioCacheService service = audioCacheService;
                            if (service != null) {
                                service.download(selectedItem.url, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; there is no intent fallback.
                case COMMAND_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                // Plain play and the HQ entry both go through playTrack and log the same play
                // event.
                case COMMAND_PLAY:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio180266_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180266");
                    break;
                case COMMAND_PLAY_HQ:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio180266_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180266");
                    break;
                // Pause and stop act only on the row the service is currently on within this
                // playlist, and tell the service not to resume afterwards.
                case COMMAND_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case COMMAND_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // The service's current row is rewound to 0 and its cached progress reset; any
                // other row only gets its cached progress reset, which needs the cache service.
                // Rows redraw only when one of these happened.
                case COMMAND_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            playlistChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            playlistChanged = true;
                        } else
                            playlistChanged = false;
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // start intent when it is not bound.
                case COMMAND_DELETE_CACHED_COPY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            AudioCacheService service = audioCacheService;
                            if (service != null) {
                                service.deleteItem(selectedItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI",
                                        selectedItem.url);
                                startService(intent);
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

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180266_activity_title);
    }

    /**
     * Decided by the static AdHelper shared by every instance of this screen.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the control bar's background untouched; the foreground colour goes
     * on to the single-argument overload.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Derives primaryColor from the argument or, for -1, from the toolbar theme's text colour, and
     * secondaryColor as that theme's inactive variant of it; when the theme attribute resolves to
     * 0 the earlier colour is kept. Main controls and labels get primaryColor, while the shuffle
     * and repeat indicators start inactive until their update methods recolour them.
     */
    private void applyThemeColors(int themeColor) {
        // -1 takes the color from the toolbar theme
        if (themeColor == -1) {
            themeColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeColor));
            }
        } else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        themeColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeColor != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeColor), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the control bar from a ViewStub, wires the buttons and list, restores dialog and
     * spinner state, then gets a playlist in one of three ways: wait for a load or expansion
     * already running in the manager, ask the manager to load the saved file for an expandable
     * playlist, or build it directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180266_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of being
            // given a new one.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restores the dialog texts, the fetch item, the spinner and refresh flags and the title
        // line written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadTrackInfoHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            AudioItem item = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM);
            gettingTrackInfoItem = item;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        pendingPlaylistRefresh = false;
        // A load or expansion already running reports through the receiver registered in onStart,
        // so none is started here; the expandable flag is only recomputed on first creation, since
        // otherwise it came from the bundle.
        if (Audio180266_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio180266_track_types,
                        R.array.Audio180266_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio180266_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio180266_track_types,
                    R.array.Audio180266_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track-info dialog is shown or being fetched the file is loaded with a
                // maximum age of 0; otherwise 24 hours, 86,400,000 ms.
                boolean skipIfRecentlySaved = showingTrackInfo
                        || gettingTrackInfoItem != null;
                loadPlaylistFromFile(skipIfRecentlySaved ? 0
                        : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180266/playlist_555936_531164_180266";
                expander = expander.withTracks(this,
                        R.array.Audio180266_track_files,
                        R.array.Audio180266_track_titles,
                        R.array.Audio180266_track_descriptions,
                        R.array.Audio180266_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Only the write-settings screen's result is handled here; canWriteSettings is checked again
     * rather than reading resultCode, and the stored request either resumes or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_TO_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    setTrackAsSound(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels a running metadata fetch so its callback has nothing to show, and drops the fetch
     * item and service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState.
     */
    private void refreshPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio180266));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt(POSITION_KEY, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleItem);
            }
            // With a pending refresh, the first track starts when the service is stopped, or
            // paused on a different playlist; the flag is then cleared.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped() || (
                        audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
     * callers pass only those.
     */
    private String getSoundTypeName(int type) {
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
     * True only when both the service and a local playlist exist and the service holds the same
     * playlist; it does not say whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean flag = false;
        if (audioService != null && playlist != null) {
            flag = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return flag;
    }

    /**
     * Moves the local selection, then starts the service on that row only when the adapter has an
     * item there and a service reference exists; otherwise only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(position);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setShouldResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the title view makes the following updateSeekBar reload the title from
                // the service.
                trackTitleView = null;
                // After a lost connection the same play intent is used to bind again, and
                // onServiceConnected then updates the seek bar.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Formats the title with optional artist, album and year in parentheses, appends the url when
     * the item shares it, and wraps the result in listening_to. Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)"; with only album "B" it gives "Song (B)".
     * Without a title the url alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String yearText = audioItem.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                nowPlaying = trackName;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artistName;
                        if (hasAlbum)
                            nowPlaying += ", " + albumName;
                        if (hasYear)
                            nowPlaying += ", " + yearText;
                    } else if (hasAlbum) {
                        nowPlaying += albumName;
                        if (hasYear)
                            nowPlaying += ", " + yearText;
                    } else if (hasYear) {
                        nowPlaying += yearText;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.shouldShareUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0)
                    nowPlaying = audioItem.url;
                else
                    nowPlaying = "";
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * On connect, takes the service from the binder, syncs the seek bar and blinking, then
     * reconciles playlists: an empty service gets this screen's list, while a service holding the
     * same list replaces the local one so both share one object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null
                        || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else {
                    boolean playlistMatches = playlist
                            .isSamePlaylist(audioServicePlaylist);
                    if (playlistMatches) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A pending refresh starts the first track once the service is known.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Indicators are refreshed from the stored modes once the service is connected.
            updateShuffleIndicator(getPlaybackOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; audioService still points at the old object.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service, passes it this screen's cache file name through
     * queueSave and launches the cache pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference
                    .get();
            cacheServiceBound = true;
            audioCacheService
                    .queueSave("Audio180266_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = Audio180266.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags change; audioCacheService is cleared by onStop, not here.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Needs mounted external storage and a valid row. Live streams are refused for every type, and
     * a ringtone is refused when hasNoCellRadio() is false, meaning the phone type is
     * PHONE_TYPE_NONE. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAs(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasNoCellRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. Without it the system request
     * uses the request code 1 to 3 so onRequestPermissionsResult can finish the job, after an
     * explanation dialog when the platform says one is due. With it, the code is mapped to a
     * RingtoneManager type at once and the pending values are cleared.
     */
    private void setTrackAsSound(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio180266.this,
                                                new String[]{android.Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Hands the new playlist to the service, keeping the track the service is on as current.
    private void syncPlaylistState(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service that holds no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.beginComparison();
                // When the service's playlist equals the old local one, its index is left alone
                // and only the player state is copied; a service holding a different playlist
                // returns early and keeps its own list.
                if (!audioServicePlaylist.equals(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when its item is the service's current
                    // item; otherwise the current item is looked up in the new list by equality,
                    // then by url. Example: service on url u at stale index 3 while the new list
                    // holds u at 7 gives index 7.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found or is out of range leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Returns false when no cache service is given or the uri is null or empty.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fromUri) {
        // Checks for a file at the path the cache service gives for the uri.
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getPath(fromUri)).exists();
    }

    /**
     * Walks every row off the main thread, correcting cache flags and play states in the cache
     * service, and reports whether anything changed so onPostExecute can redraw. It reads the
     * activity's fields through activity, which cacheServiceConnection sets before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
        Audio180266 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if (activity.playlist != null && audioCacheService != null) {
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    boolean isSyncingPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list a placeholder item stands in; both uses
                    // of trackIsCurrentItem are combined with isSyncingPlaylist, so the
                    // placeholder's match result does not affect the outcome.
                    AudioItem audioServiceItem = isSyncingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled before each row lets onStop's cancel end the walk
                    // between rows.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean trackIsCurrentItem = audioItem.isSameTrack(audioServiceItem);
                            if (audioCacheService.contains(fromUri)) {
                                CacheItem item = audioCacheService.getItem(fromUri);
                                // A complete entry stays complete only while storage is readable
                                // and the cached file exists; otherwise it is marked incomplete.
                                if (item.cached && !(storageReadable && activity.isCachedFilePresent(audioCacheService, fromUri))) {
                                    audioCacheService.setCached(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued entries start downloading once storage is writable,
                                // and only for cacheable, non-live items.
                                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSyncingPlaylist || !trackIsCurrentItem)) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track then gets its live state, STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped service
                            // leaves the row as set above.
                            if (isSyncingPlaylist && trackIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file check runs.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            if (audioCacheService.contains(fromUri)
                                    && audioCacheService.getItem(fromUri).cached
                                    && !(storageReadable && activity.isCachedFilePresent(audioCacheService, fromUri))) {
                                audioCacheService.setCached(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws the rows only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Below Android 6.0 (API 23) there is no separate write-settings grant, so the result stays
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * Stores the request, then asks for confirmation before opening the system write-settings
     * screen for this package; the answer returns to onActivityResult with request code 50, and
     * cancel or back clears the stored request.
     */
    private void requestSettingsPermission(final int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent,
                                        PERMISSION_TO_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum accepted age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.action.LOAD",
                null, this, Audio180266_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180266_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is parked in the manager before the SAVE intent starts, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.action.SAVE", null, this,
                Audio180266_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180266_playlist.json");
        Audio180266_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Finishes a fetch: clears the task and item at once, then on the main thread closes the
     * progress dialog, fills the dialog texts and shows it. With empty metadata only the item's
     * title and description appear; otherwise the song title follows a blank line and a status
     * block lists online state, listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metaData) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    if (metaData == null || metaData == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (metaData.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline +
                                    metaData.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Each status line comes from a string resource, joined with the platform
                        // line separator.
                        trackInfoShoutcast = (metaData.online != 0 ?
                                getString(R.string.metadata_status_online)
                                :
                                getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metaData.currentListeners,
                                        metaData.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metaData.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metaData.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metaData.bitrate);
                    }
                    // Artist, album and year are cleared so texts from an earlier file result do
                    // not show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    // The analytics label depends on whether the item's url differs from the last
                    // failed status page.
                    if (isNewTrackInfoHtml(item.url))
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info",
                                "Valid 7.html");
                    else
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info",
                                "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds the two managed dialogs; they are rebuilt only after removeDialog. The info dialog
     * keeps its content view in trackInfoView for onPrepareDialog, and closing it by OK or cancel
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_TRACK_INFO_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next request builds a fresh one; with no task running, cancel only
                // dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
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
     * Runs before each show of a managed dialog, including their restore after recreation, when
     * the texts and fetch item restored from the bundle feed it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        trackInfoTitleView.setText(trackInfoTitle);
                    else
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                }
                // Each section's heading, divider and text are shown together only when its text
                // is non-empty, and hidden together otherwise.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through post, and only
                        // when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO_ID) {
            // Chooses the fetch for the pending item: a live stream reads its status page unless
            // that url last failed, a bundled asset is read from the APK, and anything else is
            // fetched remotely. Every outcome ends in showTrackInfo or the metadata listener.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(
                                new RemoteTrackInfoTask2.DownloadListener2() {
                                    @Override
                                    public void onTrackInfoLoaded(TrackMetadata2 metaData) {
                                        showTrackInfo(item, metaData);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // A page that is not a status page, or an HTTP error, is
                                        // not asked for again; a network failure is.
                                        if (code != RemoteTrackInfoTask2.ERROR_NETWORK)
                                            lastBadTrackInfoHtml = item.url;
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metaData) {
                            // A file that could not be read shows the item's own title and
                            // description.
                            if (metaData == null) {
                                showTrackInfo(item, TrackMetadata2.empty());
                                return;
                            }
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                            // An empty embedded title falls back to the item's own title.
                            trackInfoTitle = metaData.title.length() > 0 ? metaData.title : item.title;
                            trackInfoArtist = metaData.artist;
                            trackInfoAlbum = metaData.album;
                            trackInfoYear = metaData.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO_ID);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are taken relative to the playlist folder when one is
                            // set; folder "music" and url "a.mp3" open "music/a.mp3".
                            String path = item.url;
                            if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder))
                                path = playlist.folder + "/" + path;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio180266.this,
                                                R.string.failed_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed
                // with a toast and an error event is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio180266.this, R.string.no_track_selected,
                                    Toast.LENGTH_LONG).show();
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * False for a null url or for the last status-page url that failed; true otherwise, including
     * when no failure has been recorded.
     */
    private boolean isNewTrackInfoHtml(String newHtmlUrl) {
        return newHtmlUrl != null && !newHtmlUrl.equals(lastBadTrackInfoHtml);
    }

    /**
     * Looks the label up on first use and caches it; onStop does not clear this field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the title survives
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Pause shows only when asked for and the service holds this playlist, otherwise play shows;
     * exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean showButtons = showPause && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showButtons)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showButtons)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the seek bar up afresh and enables it only when the service holds this playlist. With
     * a prepared track it sets the maximum to the duration, shows position and total with -1 shown
     * as 0:00, and starts the one-second progress loop if playing; an unprepared track just zeroes
     * the bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view marks the title as stale, as playTrack and onStop leave
                    // it, so it is reloaded from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0" + ":" + "00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText(("0" + ":" + "00"));
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only on user drags while the service holds this playlist; the
                // time label follows any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // The play/pause buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the bar and label without touching the service, for a stopped player.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0" + ":" + "00");
    }

    /**
     * Without a refresh menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu to apply.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Also cancels a spinner request that was only pending.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio180266.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing; the loop ends once playback
     * stops, the service is gone or onStop has cleared seekBar. A position of -1 shows 0:00 in the
     * label.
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
                        setCurrentTimeText("0" + ":" + "00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time label while playback is paused
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Restarted by a paused state, a loaded playlist or a new connection, since onStop stops the
     * timer.
     */
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the timer only when the label exists, and leaves the label visible so the time is not
     * left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shuffle and repeat mode names live here under a fixed file name, so every instance of this
     * screen reads the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_KEY, MODE_PRIVATE);
    }

    /**
     * Returns true when no TelephonyManager is available or its phone type is anything other than
     * PHONE_TYPE_NONE, and false only for a device reporting PHONE_TYPE_NONE.
     */
    private boolean hasNoCellRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
