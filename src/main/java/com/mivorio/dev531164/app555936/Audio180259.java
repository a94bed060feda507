/*
 * Shows a playlist of audio tracks with player controls and drives two bound services: a playback
 * service and a cache service keyed by track URL. onCreate either builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it, and that result
 * returns as a broadcast to PlaylistManagerReceiver. onStart binds both services and registers
 * three receivers; onStop saves an expandable playlist, unbinds and unregisters.
 * AudioServiceReceiver carries playback state into the seek bar, labels, title and buttons.
 * Setting a sound chains permission steps through pendingRingtoneType and pendingTrackIndex, and
 * progress dialog 3 starts a metadata fetch whose result opens info dialog 2.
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

import java.io.File;
import java.io.IOException;

public class Audio180259 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Passed to StationNameResolver.resolve to build the fallback share text when no track text is
     * available.
     */
    int stationId = -1;

    /**
     * Background color of the music controls bar; replaced only when applyThemeColors receives a
     * value other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and reapplied in onCreate,
     * and AudioServiceReceiver compares it with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;

    /**
     * True when the track resources must be expanded by the playlist manager service instead of
     * being built in place. It decides whether onCreate requests a saved playlist, whether
     * onRestart re-reads the manager status and whether onStop saves the list; it survives
     * recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or player-service connection starts the first track and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingExpand;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved so the spinner comes back after recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; onCreate derives it from
     * playlistExpandable, and instance state carries it across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Sound request kept across the permission dialogs, the system write-settings screen and the
     * permission callback: 1 ringtone, 2 notification, 3 alarm, matching the context menu groups.
     * The same number is the runtime permission request code. -1 means nothing is pending, and the
     * exit paths of that flow reset both fields to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track the pending sound request applies to; -1 when none.
     */
    private int pendingTrackIndex = -1;

    /**
     * The list shown in the RecyclerView. Once the player service connects and reports the same
     * playlist, this field points at the service's own instance, so index changes made here are
     * seen by the service.
     */
    private Playlist playlist;
    /**
     * Bound cache service, null before onServiceConnected and after onStop; several menu actions
     * fall back to starting the service with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheListener pendingLoader;
    /**
     * Bound playback service, set in playerConnection.onServiceConnected and cleared in onDestroy;
     * controls that send player intents do nothing while it is null.
     */
    private AudioService audioService;

    /**
     * Looked up again by each updateSeekBar call and cleared in onStop, which also ends the
     * progressUpdater loop.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tint for active controls and text; applyColorTheme replaces it with the toolbar theme's text
     * color or a caller-given color.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the inactive shuffle and repeat indicators, derived from primaryColor by
     * ThemeUtils.getInactiveColor.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is true from the player connection until onStop unbinds; serviceStarting marks
     * a bind already in flight, so onStart does not issue a second bind before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Which entries the row context menu offers; the ringtone entry also needs telephony, and
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    /**
     * Shows the share item as a toolbar action; when false the item is removed from the options
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * True while track info dialog 2 is meant to be visible. It is saved across recreation, stops
     * onCreate from accepting a cached playlist, and gates onPrepareDialog from filling the dialog
     * views.
     */
    boolean showingTrackInfo;

    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares one ad gate; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdHelper sSettingsGate = new MivorioActivity.AdHelper();

    /**
     * Visibility state the blinker flips on each tick; from its initial false, the first tick
     * hides the elapsed-time label.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Blinks the elapsed-time label while playback is paused: started when the service reports
     * Paused, stopped by stopBlinking and onStop, which also make the label visible again so a
     * stop between ticks does not leave it hidden.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Until setCurrentTimeText or a lookup has set the view, a tick does nothing.
            if (null != timeCurrentView) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation captured during onCreate.
     */
    private int displayRotation = -1;

    /**
     * Text for the sections of track info dialog 2, filled by fillTrackInfo or by the file
     * metadata listener and saved in instance state so the dialog can be rebuilt after recreation;
     * onPrepareDialog hides any section whose text is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * when the description is shown; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Background reconcile of cache flags, started when the cache service connects and cancelled
     * in onStop.
     */
    private Audio180259.SyncCacheTask syncCacheTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so the fetch can start again
     * when dialog 3 is prepared after recreation; cleared when a result arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch behind dialog 3; cancelled when the user cancels the progress dialog or the
     * activity is destroyed.
     */
    Cancelable trackInfoFetchTask;

    /**
     * URL of the last live stream whose status page failed with a non-network error; volatile
     * because it is written from a fetch callback and read on the UI thread. Fetches for that URL
     * are skipped and the dialog shows the item's own data.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item: title, then artist, album and year in parentheses joined
     * by ", ", then the URL when shouldShareUrl allows it. Example: title "Intro", artist "Band",
     * no album, year "2001" gives "Intro (Band, 2001)". Without a title the URL stands alone, and
     * a null item gives an empty body. The body is always passed through the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (null != item) {
            text = item.title;
            if (null != text && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;

                // Only the parts that exist are listed, so a separator appears only between
                // present values and an item with none of them gets no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URL follows the parenthesised details, separated by one space.
                if (item.shouldShareUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                String url = item.url;
                if (null != url && url.length() > 0) {
                    text = item.url;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit as
     * an extra: 0 when onCreate is restoring track info, one day otherwise. The outcome comes back
     * to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
     * a full expansion.
     */
    private void requestPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.action.LOAD", null, this, Audio180259_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180259_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog text from a live-stream status result. The empty sentinel is compared by
     * reference, so null or TrackMetadata2.empty() itself gives the title alone and no status
     * section. A non-empty song title is appended after a blank line: title "Radio" and song
     * "Tune" give "Radio", two line separators, then "Tune". Artist, album and year are cleared so
     * those sections hide.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 info) {
        if (null != info && info != TrackMetadata2.empty()) {
            String eol = System.getProperty("line.separator");
            String summary = info.getSongTitle();
            if (summary.length() > 0) {
                trackInfoTitle = item.title + eol + eol + summary;
            }
            else {
                trackInfoTitle = item.title;
            }

            // The online or offline line is followed by current and unique listeners, peak,
            // maximum and bitrate, one per line with the platform line separator.
            String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + eol +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                getString(R.string.metadata_bitrate, info.bitrate);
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
     * Delivers a live-stream fetch result. The fetch fields are cleared at once so a later cancel
     * of dialog 3 does not act on the finished task. The dialog work is posted to the handler,
     * which belongs to the thread that created the activity, so removeDialog and showDialog run
     * there whatever thread calls back.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoFetchTask = null;
        pendingTrackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so dialog 3 is created
                    // fresh next time; showingTrackInfo must be set before showDialog because
                    // onPrepareDialog fills the views only when it is true.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on lastBadHtml, which onError sets just before
                    // calling here for a non-network failure.
                    if (isNotLastBadHtml(item.url)) {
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
     * Shuffle on keeps the current drawable and tints it with primaryColor; sequential and any
     * other mode restore the shuffle drawable with the inactive secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the one the player service holds, then
     * persists it under PLAYLIST_MODE, the key getShuffleMode reads. The local list is reshuffled
     * first; the service's list is reshuffled only when there is no local list or hasSameOrder
     * reports a different order. A toast appears only for non-empty feedback, so the options menu
     * passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p;
        if (null != audioService) {
            p = audioService.getPlaylist();
        }
        else {
            p = null;
        }
        if (null != p) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean serviceIsNewer = null != playlist ? !p.hasSameOrder(playlist) : true;
                if (serviceIsNewer) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (null != feedback && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Repeat off is drawn inactive; one-track mode switches to the repeat-one drawable and
     * all-tracks mode to the plain repeat drawable, both ending with the primaryColor tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the player service and the local list, redraws the indicator and
     * persists the name under REPEAT_MODE for getRepeatMode; feedback works as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != feedback && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Both buttons share one listener, which must branch on the button argument; the cancel
     * listener covers back-press or touching outside, which reach neither button.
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
     * The pause button shows only when playback is on and the player service is playing this
     * playlist; in every other case the play button shows. Both are looked up lazily because they
     * come from the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is given or the URL is empty, which counts the file as
     * missing.
     */
    private boolean isCachedFilePresent(AudioCacheService service, String url) {
        // The path comes from the cache service for that URL, and existence is checked on disk on
        // every call, which is why SyncCacheTask calls this off the UI thread.
        return null != service && null != url && url.length() > 0 && new File(service.getPath(url)).exists();
    }

    /**
     * A null URL also returns false, so a live stream without a URL skips the network fetch and
     * shows its item data only.
     */
    private boolean isNotLastBadHtml(String url) {
        return null != url && !url.equals(lastBadHtml);
    }

    /**
     * Continues a sound request once write-settings access is known. The pending fields are set
     * first because the rationale dialog and onRequestPermissionsResult read them later. Without
     * storage permission it asks for it, with a rationale dialog when the platform suggests one,
     * using the sound type as request code. With permission it maps 1 to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM, calls setAsSound and clears the pending fields.
     */
    private void checkWritePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int response = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (response != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pending type is the request code, so
                                    // onRequestPermissionsResult picks the same sound type.
                                    ActivityCompat.requestPermissions(Audio180259.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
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
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One Toast is reused and its text replaced, so successive messages update one toast instead
     * of creating new ones; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (null == timeTotalView) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (null != timeTotalView) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Used when the app may not modify system settings. After the user confirms, the system
     * write-settings screen opens for this package with request code 50; onActivityResult then
     * rechecks access and, if granted, resumes through checkWritePermission with the stored type
     * and index. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                            startActivityForResult(intent, 50);
                            break;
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
            }
        );
    }

    private void setCurrentTimeText(String text) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets primaryColor and secondaryColor and tints the player controls. -1 asks for the toolbar
     * theme's text color; if the toolbar_theme attribute is absent, primaryColor keeps its
     * previous value. secondaryColor is the theme's inactive shade of primaryColor, or
     * primaryColor itself without the attribute. Shuffle and repeat start with the inactive tint;
     * the indicator updaters later tint whichever mode is on.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), this.primaryColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (null != v) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (null != v) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (null != tv) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (null != tv) {
            tv.setTextColor(this.primaryColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (null != v) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (null != v) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (null != tv) {
            tv.setTextColor(this.primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls background unchanged; the primary color goes to
     * applyColorTheme with the same -1 convention.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (null != v) {
                v.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColorTheme(primaryColor);
    }

    /**
     * Starts SetRingtoneService for one playlist item after checks that each end in a long toast:
     * external storage must be mounted, a playlist must exist, the index must be valid, the item
     * must not be a live stream, and a ringtone also needs telephony. The item, playlist folder
     * and RingtoneManager type travel as extras. soundTypeName throws IllegalArgumentException for
     * any type but the three RingtoneManager constants.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (null != playlist) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the title view is not found, so saved instance state still
     * carries the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the player state, off the UI
     * thread. It reads the activity's fields directly, so activity must be assigned before
     * execute. doInBackground returns whether any entry changed, and onPostExecute then redraws
     * the list on the UI thread.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio180259 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            // Read once into a local because onStop sets the activity's field to null while the
            // task may still be running.
            AudioCacheService cacheService = activity.cacheService;
            if (null != activity.playlist && null != cacheService) {
                // Readable storage is needed to trust a cached file; writable storage is needed to
                // restart queued downloads.
                boolean canManageCache = NetworkUtils.isStorageReadable();
                boolean canDownload = NetworkUtils.isStorageWritable();

                if (null != activity.audioService) {
                    // Without a matching service playlist, AudioItem.empty() stands in as the
                    // current item, and isService keeps the status updates further down from
                    // running.
                    boolean isService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // Cancellation is checked before each item, so a cancelled run stops partway.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String key = item.url;
                            boolean isCurrent = item.isSameTrack(current);
                            if (cacheService.contains(key)) {
                                CacheItem cache = cacheService.getItem(key);
                                // A row marked cached loses the flag when storage is unreadable or
                                // its file is gone. Example: cached is true, storage readable,
                                // file absent, so setCached(key, false) runs and changed becomes
                                // true.
                                if (cache.cached && !(canManageCache && activity.isCachedFilePresent(cacheService, key))) {
                                    cacheService.setCached(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                // A download left queued is started again when storage is
                                // writable, but not for live streams or items that are not
                                // downloadable.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Re-start download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isService || !isCurrent)) {
                                    // A PLAYING or STREAMING state left on a row that is not the
                                    // service's current track is reset to STOPPED.
                                    cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is then copied from the service as
                            // streaming, playing or paused; a service in any other state leaves it
                            // as it was.
                            if (isService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the cached flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String key = item.url;
                            if (cacheService.contains(key) && cacheService.getItem(key).cached
                                && !(canManageCache && activity.isCachedFilePresent(cacheService, key))) {
                                cacheService.setCached(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // Boxed for the untyped AsyncTask; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && changed && null != activity.recyclerView) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (null != a) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Plays one track. The local current index moves first, then the item is read from the
     * adapter; nothing is sent when the adapter has no item or the service is not connected. The
     * service gets this playlist, player type 0 and no resume, then a play intent with
     * TRACK_INDEX. trackTitleView is cleared so updateSeekBar looks it up again and sets the
     * title. Unbound, it binds and the seek bar updates on connection; bound, it updates now.
     * recyclerView must already exist.
     */
    private void playTrackAt(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (null != adapter) {
            item = adapter.getItem(index);
        }
        else {
            item = null;
        }
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and its item id carries the row index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index; a null item still
     * gets the sound and share entries under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (null != playlist && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getString(R.string.Audio180259_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180259");
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180259_activity_title);
    }

    /**
     * Ads follow the shared static gate, queried with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return sSettingsGate.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is stored, it continues to the storage permission step;
     * without access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkWritePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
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
     * Handles the control buttons. Play hands the playlist to the service and starts at the
     * playlist's current index, or 0 without a playlist. Pause and stop only send intents.
     * Previous and next go to the service when it is playing this playlist; otherwise they move
     * the local current index and redraw the rows. Shuffle toggles; repeat cycles OFF to ONE_TRACK
     * to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio180259_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180259");
                }
            }
            else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingPlaylist is true only with a connected service, so audioService is not
                // null inside this branch.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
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

    /**
     * Dispatches row context-menu actions: the group id chooses the action and the item id is the
     * row index, with -1 passed to the superclass. Groups 1 to 3 set a sound, visiting the
     * write-settings screen first when needed. Group 6 stores the item and shows progress dialog
     * 3, whose onPrepareDialog starts the fetch. Group 4 shares; 14 and 15 play; 11 and 12
     * download with and without autoplay; 13 cancels; 16 and 17 pause and stop; 18 restarts; 19
     * deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (showRingtoneOption) {
                        // canWriteSettings is true below Android 6.0, so older systems go straight
                        // to the storage permission step.
                        if (canWriteSettings()) {
                            checkWritePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkWritePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkWritePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 6:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog for
                            // dialog 3 reads pendingTrackInfoItem to choose the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4: {
                    Intent intent = null;
                    if (showShareOption) {
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (null != audioItem) {
                                String text;
                                text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    // An empty text falls back to the station name resolved from
                                    // stationId.
                                    text = getString(R.string.listening_to, StationNameResolver.resolve(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                    break;
                }
                case 14:
                    playTrackAt(index);
                    getEventName();
                    getString(R.string.Audio180259_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180259");
                    break;
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getString(R.string.Audio180259_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180259");
                    break;
                case 11:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads are requested only for downloadable items that are not live
                        // streams. When the cache service is not bound, the same request is sent
                        // as a DOWNLOAD intent with AUTOPLAY true.
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (null != cacheService) {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent cacheIntent =
                                    new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio180259_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180259");
                        }
                    }
                    break;
                // Same as group 11 but with autoplay off, both through the bound service and
                // through the fallback intent.
                case 12:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (null != cacheService) {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent cacheIntent =
                                    new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (null != playlist && null != cacheService) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 16:
                    // Pause is sent only when the service holds this playlist and this row is its
                    // current track, so choosing pause on another row does nothing.
                    if (null != audioService
                        && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        boolean isService = playlist.isCurrentIndex(index);
                        if (isService) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop follows the same rule as pause: only for the service's current track of
                    // this playlist.
                    if (null != audioService
                        && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        boolean isService = playlist.isCurrentIndex(index);
                        if (isService) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (null != audioService && null != playlist) {
                        boolean changed;
                        // For the playing track the service also seeks to 0; for any other row
                        // only the stored progress is reset, which needs the cache service. The
                        // list redraws only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (null != cacheService) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            // Deleting goes through the bound cache service, or a DELETE intent
                            // when it is not bound.
                            if (null != cacheService) {
                                cacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent cacheIntent =
                                    new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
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

    /**
     * Builds the screen and picks the playlist source. The controls stub is inflated with NO_ID so
     * the inflated layout keeps its own id, which lookups such as applyThemeColors use. The
     * buttons get this activity as click listener. Saved state restores track-info text, the
     * title, and the spinner and refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180259_activity_title);

        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (null != v) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            View view = v.inflate();
            if (null == view) {
                v.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in many handlers, so the layout
        // must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was under way or the dialog was
            // showing.
            restoringTrackInfo = null != pendingTrackInfoItem || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingExpand = false;

        // When the manager service is not already busy, an expandable playlist is requested from
        // its saved file, while a plain one is built at once from the resource arrays with the
        // stored shuffle and repeat modes and shown.
        if (!Audio180259_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180259_track_types, R.array.Audio180259_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is used unless track info is being restored
                boolean allowCached = !showingTrackInfo && !restoringTrackInfo;

                requestPlaylist(allowCached ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // The key matches the one expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180259/playlist_555936_531164_180259";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio180259_track_files, R.array.Audio180259_track_titles, R.array.Audio180259_track_descriptions, R.array.Audio180259_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy its result arrives through PlaylistManagerReceiver; a
            // fresh start recomputes expandability here since there is no saved state, and a
            // running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180259_track_types, R.array.Audio180259_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio180259_PlaylistManager.isExpanding(this)) {
                enableRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // -1 picks the toolbar theme's text color.
        applyColorTheme(-1);
    }

    /**
     * Creates managed dialogs: 2 shows track info, 3 is the indeterminate progress shown while
     * info is fetched. The platform calls this once per id and onPrepareDialog on every
     * showDialog, which is why removeDialog(3) is used to get a fresh progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result;
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears the flag so it is not rebuilt after
                            // recreation and onCreate may accept a cached playlist again.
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
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item; if
                        // a result has already arrived, the field was cleared and nothing is
                        // cancelled.
                        if (null != trackInfoFetchTask) {
                            trackInfoFetchTask.cancel(true);
                            trackInfoFetchTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(dialogId);
                break;
        }
        return result;
    }

    /**
     * On connection the seek bar updates and the blinker starts if playback is paused. A service
     * with no playlist receives this one; a service already playing this playlist keeps its
     * instance, which replaces the local field and the adapter's list so both sides share one
     * current index. Indicators redraw last, from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (null != blinker) {
                    blinker.start();
                }
            }
            if (null != playlist && null != audioService) {
                Playlist playingList = audioService.getPlaylist();
                if (null == playingList || playingList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                else if (playlist.isSamePlaylist(playingList)) {
                    playlist = playingList;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(playingList);
                    }
                }
                // A first-track start requested before the service arrived is carried out here.
                if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects it is told to queue a save under this screen's cache file
     * name, then a SyncCacheTask runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio180259_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            syncCacheTask = new SyncCacheTask();
            syncCacheTask.activity = Audio180259.this;
            syncCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoFetchTask != null) {
            trackInfoFetchTask.cancel(true);
            trackInfoFetchTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share is forced onto the toolbar with its own icon, or removed. The refresh item stays only
     * when needRefreshAction is set; its reference is kept for enableRefreshAnimation, and a
     * spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                enableRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles options items. Repeat items need a playlist, otherwise the superclass gets them.
     * Shuffle items apply the mode yet leave handled false, so the superclass also sees them.
     * Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, telling PlaylistAdapter whether the service is
                // playing this playlist.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingPlaylist(), audioService, layoutManager);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can return to it
                // when the expanded list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio180259_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180259");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Share text comes from the service while it has a prepared track, skipping the
                // no_track placeholder and adding the URL when allowed; otherwise from the local
                // current item; otherwise from the station name.
                if (null != audioService && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (null != item2 && item2.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.url;
                    }
                }
                else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNameResolver.resolve(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled
            ? true
            : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can restore it.
        savePosition();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2, the title falls back to
     * track_has_no_title, and each of five sections (artist, album, year, listener status,
     * description) has a heading, a divider and a text view shown together when its text is
     * non-empty and hidden together otherwise. For dialog 3 it starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set, which each path that shows dialog
            // 2 does first.
            if (showingTrackInfo && null != trackInfoView) {
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != tv) {
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != header) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != tv) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != header) {
                        header.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != tv) {
                        tv.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != header) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != tv) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != header) {
                        header.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != tv) {
                        tv.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != header) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != tv) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != header) {
                        header.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != tv) {
                        tv.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != header) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != tv) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != header) {
                        header.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != tv) {
                        tv.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != header) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != tv) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (null != header) {
                        header.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != tv) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the fetch behind progress dialog 3. Live streams query their status page with
            // RemoteTrackInfoTask2 unless the URL is lastBadHtml, in which case the item's own
            // data is shown at once. Other tracks read tags through a MetadataListener: packaged
            // assets via AssetInfoTask, anything else via RemoteTrackInfoTask.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (null != audioItem) {
                if (audioItem.type.isLiveStream()) {
                    if (isNotLastBadHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A page that is not a status page, or an HTTP error, is not
                                // asked for again; a network failure is.
                                if (code != RemoteTrackInfoTask2.ERROR_NETWORK) {
                                    lastBadHtml = audioItem.url;
                                }
                                // Any failure still opens the dialog, with the item's own data.
                                showTrackInfo(audioItem, TrackMetadata2.empty());
                            }
                        });
                        // Stored before execute so cancelling dialog 3 can stop it.
                        trackInfoFetchTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                    else {
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = audioItem;
                    MetadataListener listener =
                        new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(final TrackMetadata tags) {
                                // A file that could not be read shows the item's own title.
                                final TrackMetadata metadata = null != tags ? tags : new TrackMetadata();
                                if (null == tags) {
                                    metadata.title = audioItem.title;
                                }
                                // Fetch state is cleared before posting, so cancelling the
                                // progress dialog afterwards cancels nothing.
                                trackInfoFetchTask = null;
                                pendingTrackInfoItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // Absent tags become empty strings so onPrepareDialog
                                            // hides those sections; the listener-status section is
                                            // empty for files.
                                            trackInfoTitle = null != metadata.title ? metadata.title : "";
                                            trackInfoAlbum = null != metadata.album ? metadata.album : "";
                                            trackInfoArtist = null != metadata.artist ? metadata.artist : "";
                                            trackInfoYear = null != metadata.year ? metadata.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = null != audioItem.description ? audioItem.description : "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoFetchTask = task;
                        try {
                            String url = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set: folder
                            // "tracks" and url "a.mp3" open "tracks/a.mp3"; an empty or absent
                            // folder opens the url as it is.
                            String path = null != folder && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the dialog shows the item's title and
                            // description without metadata.
                            e.printStackTrace();
                            trackInfoFetchTask = null;
                            pendingTrackInfoItem = null;
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset files are read by RemoteTrackInfoTask from the item URL.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoFetchTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the progress dialog is removed and
                // the case logged.
                if (null != handler) {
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
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unrecognised repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        int id;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem item2 = subMenu.findItem(id);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item2 = subMenu.findItem(id);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from checkWritePermission and map to ringtone, notification
     * and alarm. A grant continues with setAsSound for the stored index; a denial does nothing.
     * The pending request is cleared afterwards in every case, other request codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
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
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed from the manager's
     * status: EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day age
     * limit, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180259_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate restores. The description scroll offset is read and saved only while
     * dialog 2 shows with its view; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (null != pendingTrackInfoItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START action and player type 0 unless it is bound or a bind
     * is pending, and binds the cache service on every start because onStop unbinds it each time.
     * The three receivers are registered once per start, then the seek bar is synced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent =
                new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (null == serviceReceiver) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (null != serviceReceiver) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (null == ringtoneReceiver) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved first unless the manager is busy. The sync
     * task is cancelled, both services unbound, receivers unregistered, and the cached title view
     * and seek bar dropped so they are looked up again; clearing seekBar also ends the
     * progressUpdater loop. The spinner and blinker stop and the elapsed time is made visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio180259_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != syncCacheTask) {
            syncCacheTask.cancel(true);
            syncCacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheService = null;
        if (null != serviceReceiver) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (null != blinker) {
            blinker.stop();
        }
        if (null != timeCurrentView) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts.
     */
    private String soundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a full expansion: an expander with this screen's key, automatic mode and the stored
     * modes is handed to the manager through its static current playlist, and the intent carries
     * the four resource array ids, the save file name and a request to save afterwards. The
     * spinner starts now; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180259_PlaylistManager.class);
        Playlist.PlaylistExpander expandTask = new Playlist.PlaylistExpander(this);
        expandTask.key = "Audio180259/playlist_555936_531164_180259";
        expandTask.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expandTask.shuffleMode = getShuffleMode();
        expandTask.repeatMode = getRepeatMode();
        expandTask.className = getClass().getName();

        Audio180259_PlaylistManager.setCurrentPlaylist(expandTask.build());
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180259_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180259_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180259_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180259_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180259_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        enableRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and afterwards only
     * given the new list. The list scrolls to the row saved by savePosition. A pending expand then
     * starts track 0 when the service is stopped, or paused on another playlist; && binds tighter
     * than ||, so a stopped service starts this list whatever playlist it held.
     */
    private void refreshList() {
        if (null != recyclerView) {
            if (null == recyclerView.getAdapter()) {
                PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180259);

                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(0);
            if (null != prefs) {
                int index = prefs.getInt("listIndex", 0);
                if (null != layoutManager) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingExpand && null != playlist && null != audioService) {
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isService) {
                    playTrackAt(0);
                }
                pendingExpand = false;
            }
        }
    }

    /**
     * True only when a player service is connected and holds the same playlist as this screen, as
     * judged by isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        boolean result;
        if (null != audioService && null != playlist) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; when no TelephonyManager is available,
     * telephony is assumed.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when none is fully visible (-1),
     * plus the playlist's player state and current index in the activity's own preferences.
     */
    private void savePosition() {
        if (null != layoutManager) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisible);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The name stored under REPEAT_MODE wins, defaulting to OFF; a stored name that matches no
     * constant makes valueOf throw. The playlist and service fallbacks are reached only if
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            }
            else if (null != audioService) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * same throw on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Preferences file for the shuffle and repeat modes, separate from the activity preferences
     * that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (null != blinker && null != timeCurrentView) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the refresh item present, its action view becomes the progress layout; otherwise
     * refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void enableRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the spinner and any recorded request for one.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Syncs the seek bar with the service. It is enabled only while the service plays this
     * playlist; with a prepared track, max becomes the duration, progress and elapsed time come
     * from the position, and -1 from either shows 0:00. While playing it starts the one-second
     * progressUpdater loop. A new listener is installed each call, and the play/pause buttons
     * follow.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (null == trackTitleView) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; progress set by the updater and the receiver
                        // reports fromTouch false and does not feed back into the player.
                        if (fromTouch) {
                            if (null != audioService) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates progress and elapsed time, then posts itself again after 1000 ms while the service
     * is playing; a pause or stop, or a null seekBar after onStop, ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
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
     * Hands the current playlist to the manager through its static field, then asks it to save to
     * the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.action.SAVE", null, this, Audio180259_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180259_playlist.json");

        Audio180259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a reloaded playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newList) {
        // Callers assign newList to playlist first, so the equals test compares the service's list
        // with the new list itself; when they match, only the player state is copied. A different
        // list that is not the same playlist leaves the service untouched. Otherwise the service's
        // current index is reused if it still holds the playing item, else the playing item is
        // searched in newList by item, then by URL. Example: index -1, playing X, X at 6 in
        // newList, so newList's index becomes 6.
        if (null != audioService && null != newList) {
            Playlist p = audioService.getPlaylist();
            if (null != p) {
                Playlist.beginComparison();
                if (!p.equals(playlist)) {
                    if (!p.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = p.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        // Fix current track to match what's playing
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied whether or not an index was carried over.
                newList.playerState = audioService.getState();
            }
            // Apart from the early return above, the service ends up holding newList.
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    /**
     * Reflects player broadcasts, but only while the service is playing this playlist.
     * STATE_CHANGED switches on the state name, where valueOf throws on an unknown or absent name,
     * then redraws the rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets
     * the title; ERROR shows its message as the title. TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets progress to 0:00.
                        case Preparing:
                            if (null != audioService) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress and clears the title unless it already reads
                        // no_track, so the placeholder stays.
                        case Stopped:
                            if (null == seekBar) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused blinks the elapsed time instead of resetting it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (null != blinker) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; real text is blanked while the
                    // service is stopped and a non-placeholder title is showing.
                    if (null == text || text.length() == 0) {
                        text = Audio180259.this.getString(R.string.no_track);
                    }
                    else {
                        if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped && null != statusText && !statusText.equals(Audio180259.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's static current
     * playlist with the stored modes, sync it into the service, redraw the list and indicators,
     * and hand it to the service if the service held the old list or none. LOADED also saves the
     * list and refreshes the seek bar and blinker; EXPANDED stops the spinner. NOT_LOADED starts a
     * full expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list; a
                // service with no playlist counts as holding it.
                boolean isService = null != audioService
                    && (null != audioService.getPlaylist()
                        ? audioService.getPlaylist().isSamePlaylist(playlist)
                        : true);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio180259_PlaylistManager.getCurrentPlaylist();
                if (null != newList) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back; the EXPANDED branch does not save, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (null != audioService && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (null != blinker) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isService = null != audioService
                    && (null != audioService.getPlaylist()
                        ? audioService.getPlaylist().isSamePlaylist(playlist)
                        : true);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio180259_PlaylistManager.getCurrentPlaylist();
                if (null != newList) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws if the status extra names no PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    @Override
    protected void onUserLeaveHint() {
    }
}
