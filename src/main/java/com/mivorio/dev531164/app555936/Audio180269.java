/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService and per-track caching through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays in onCreate or
 * loaded and expanded by Audio180269_PlaylistManager, which hands the result back through a static
 * current-playlist slot and broadcasts. onStart binds both services and registers the receivers;
 * the connection callbacks reconcile this activity's playlist with the service's, and onStop
 * releases the bindings and registrations again. Row context menus, options menu items and button
 * clicks become service intents, cache requests, ringtone requests, share intents or track-info
 * dialogs, while shuffle and repeat choices persist in SharedPreferences.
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

public class Audio180269 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;

    /**
     * Shared by every instance of the activity; shouldShowAds asks it, with the key "none",
     * whether ads are enabled here.
     */
    private static AdHelper adHelper = new AdHelper();

    /**
     * Background for the music controls bar; only assigned when applyThemeColors receives a colour
     * other than -1, and applied to the view found under R.id.music_controls.
     */
    private int controlsBackgroundColor;

    /**
     * Text for the first row in the "music_controls" ViewStub.
     */
    private String statusText;

    /**
     * The activity's own playlist, null until onCreate builds it or a playlist manager broadcast
     * supplies it. onServiceConnected can replace it with the service's instance when both
     * describe the same playlist, after which index changes made through either reference are seen
     * by both.
     */
    private Playlist playlist;

    /**
     * Set in onCreate before any service binding starts; several methods call getAdapter on it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaylistState to record the first fully visible row, by refreshPlaylistView to
     * scroll back to it, and handed to PlaylistAdapter.scrollToCurrentTrack.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh item only while the options menu keeps it; when it is null,
     * startRefreshAnimation records the request in startProgressWhenReady and onCreateOptionsMenu
     * starts the spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;   // true if we should start the refresh animation when its menu item is ready
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set whenever the
     * playlist is expandable and carried across recreation through the instance state.
     */
    private boolean needRefreshAction;

    /**
     * The view fields here are looked up lazily, and seekBar and trackTitleView are set back to
     * null in onStop, so they are found again from the current layout after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * playTrack clears this so the next updateSeekBar sees null and rewrites the status text from
     * the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Exactly one of play and pause is visible at a time, as decided by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // For showing track info.
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's ScrollView; captured in onSaveInstanceState,
     * restored in onCreate, applied after layout in onPrepareDialog, and reset to 0 whenever info
     * for a new track is shown.
     */
    int trackInfoScrollY;   // scroll position of the track info dialog
    /**
     * These texts fill the sections of the track-info dialog (id 2). onPrepareDialog hides each
     * section whose text is null or empty, and all of them are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Passed to StationNameResolver.resolve to name the station when a share label comes out
     * empty.
     */
    int shareFallbackId = -1;

    // Used when we're loading track info and need to show a progress dialog while we wait.
    AudioItem pendingTrackInfoItem;

    // The request used when we're loading track info.
    Cancelable trackInfoTask;

    // The last track whose 7.html could not be used for track info.
    volatile String lastBadTrackInfoHtml;

    /**
     * Created by the activity's constructor, which runs on the main thread, so track-info
     * callbacks from background tasks post through it before touching dialogs or views.
     */
    private final Handler handler = new Handler();

    /**
     * On connection it takes the service instance from the binder's reference, queues a cache save
     * and starts a fresh CacheCheckTask; on disconnection it only clears the bound flag and
     * pendingCacheInfo, leaving cacheService set until onStop clears it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueSave("Audio180269_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Audio180269.this;
            cacheCheckTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheInfo = null;
        }
    };
    /**
     * Flipped by the connection callbacks; the rest of the class decides whether the cache service
     * can be used by testing cacheService for null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheListener pendingCacheInfo;

    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop, so every start–stop cycle registers each one once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Kept so onStop can cancel the reconciliation pass; every cache service connection replaces
     * it with a new task.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * being built once in onCreate; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next player connection or refreshPlaylistView plays track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingScrollToCurrent;

    /**
     * Assigned in playerConnection and dropped in onDestroy. Binding completes asynchronously
     * after onStart, so code running before the first onServiceConnected sees null here.
     */
    private AudioService audioService;

    /**
     * Tint for active controls; starts at a fixed default and is replaced by applyThemeColor,
     * which onCreate calls with -1.
     */
    private int accentColor = 0xDFFFFFFF;

    // The color used for the shuffle/repeat buttons when they are off.
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBindRequested keeps onStart from issuing a second bind while an earlier one is still
     * pending; onStop clears both flags only when the binding actually completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * A ringtone request carried through the permission dialogs, the system write-settings screen
     * and the permission callback. -1 in either field means nothing is pending; a type of 1, 2 or
     * 3 picks ringtone, notification or alarm.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected; the three sound options start false and sharing starts true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown with its icon or removed
     * from the menu.
     */
    private boolean showShareMenu = true;

    /**
     * The visibility the next blink tick applies; flipped after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so repeated messages replace each other instead of queuing up.
     */
    private Toast toast = null;

    /**
     * Rotation of the default display at creation time, -1 until onCreate reads it.
     */
    private int displayRotation = -1;

    /**
     * Each tick shows or hides the elapsed-time label, making it blink while playback is paused.
     * It is started from onServiceConnected, the playlist-loaded broadcast and the Paused state
     * broadcast, and stopped by stopBlinking and onStop.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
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

    /**
     * Refreshes seek bar and elapsed time from the service, then reposts itself on the seek bar
     * after 1000 ms while the service is playing, so the chain ends by itself once playback pauses
     * or stops. updateSeekBar starts the chain; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
            {
                return;
            }

            // After onStop has cleared seekBar nothing is rescheduled, which ends the chain while
            // the activity is stopped.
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
    };

    /**
     * True while the track-info dialog is, or should be, on screen; saved across recreation so
     * onCreate passes a max age of 0 to loadPlaylist in that case.
     */
    boolean showingTrackInfo;

    // ServiceConnection used to bind to the player service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // After binding, the seek bar and blinking first reflect the service's current state. Then
        // the playlists are reconciled: a service with no tracks receives this activity's
        // playlist; a service already holding the same playlist keeps its instance, which replaces
        // this activity's and the adapter's so both share it; a service playing some other
        // playlist is left untouched.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service makes the elapsed time blink as soon as the activity reconnects.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playlistService = audioService.getPlaylist();
                if (playlistService == null || playlistService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(playlistService)) {
                    playlist = playlistService;
                    audioService.playerType = 0;  // if we happen to play, start at first track
                    audioService.setShouldResume(false);   // if we happen to play, don't start playing immediately
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistService);
                    }
                }

                // Checked after the playlist is settled, so track 0 refers to the playlist the
                // service now holds.
                if (pendingScrollToCurrent) {
                    playTrack(0);
                    pendingScrollToCurrent = false;
                }
            }

            // The indicators are redrawn from the saved preferences, not from the modes the
            // service reports.
            updateIndicators();
        }

        // Only the bound flag is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles the cache service's per-uri records off the main thread: it clears cached flags
     * whose file is gone or can't be checked, starts queued downloads, resets PLAYING or STREAMING
     * records of tracks the service isn't on, and writes the live state for the track it is on. It
     * reads the activity's fields through activity, which must be set before execute. The Boolean
     * result tells onPostExecute whether rows need redrawing.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio180269 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean didAnyUpdates = false;
            AudioCacheService cacheService = activity.cacheService;
            // Returns false, meaning no redraw, when the playlist hasn't arrived yet or the cache
            // service reference is gone.
            if (activity.playlist == null || cacheService == null) {
                return new Boolean(false);
            }

            // When storage can't be read, the cached flag of every cached track in this playlist
            // is cleared because the file can't be confirmed; queued downloads only start when
            // storage is writable.
            boolean checkCachedState = NetworkUtils.isStorageReadable();
            boolean downloadWhenQueued = NetworkUtils.isStorageWritable();
            if (activity.audioService != null) {
                boolean isThisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist is playing, each row is compared with AudioItem.empty()
                // instead of the service's current item.
                AudioItem currentItem = isThisPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();
                // Stops early once cancellation was requested, for example by onStop.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.url;
                        boolean isThisItemPlaying = item.isSameTrack(currentItem);

                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            // A cached flag survives only when storage is readable and
                            // isCachedFile finds the file at the cache path.
                            if (cacheItem.cached && (!checkCachedState || !activity.isCachedFile(cacheService, uri))) {
                                cacheService.setCached(uri, false);
                                didAnyUpdates = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED records start a download without autoplay, but only for
                            // downloadable items that aren't live streams; with unwritable storage
                            // they stay queued. PLAYING or STREAMING records drop to STOPPED
                            // unless they belong to the track this playlist is playing.
                            if (downloadWhenQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.url, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isThisPlaylistPlaying || !isThisItemPlaying) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    didAnyUpdates = true;
                                }
                            }
                        }

                        // Runs whether or not the uri already had a cache record, so the row of
                        // the current track takes the service's live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (isThisPlaylistPlaying && isThisItemPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    didAnyUpdates = true;
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    didAnyUpdates = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                didAnyUpdates = true;
                            }
                        }
                    }
                }
            } else {
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.url;
                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            if (cacheItem.cached && (!checkCachedState || !activity.isCachedFile(cacheService, uri))) {
                                cacheService.setCached(uri, false);
                                didAnyUpdates = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(didAnyUpdates);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws every row only when the pass changed some record and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean) result;
            if (!isCancelled()) {
                if (anyChanges) {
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
     * Below API 23 (M) writing system settings needs no runtime grant, so this reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request, then asks the user to open the system screen for write-settings
     * access. OK launches ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50,
     * which onActivityResult matches to resume the request; Cancel, any other button or dismissing
     * the dialog clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showMessageDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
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
     * Second stage of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If it is missing, a
     * rationale dialog is shown when the platform asks for one, otherwise the permission is
     * requested straight away; either way the request code is the type, so
     * onRequestPermissionsResult knows which kind of sound to set. With the permission already
     * granted the sound is set at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(final int type, final int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRingtoneType at click time; it still equals type
                                // unless another request overwrote it in between.
                                ActivityCompat.requestPermissions(Audio180269.this,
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
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request types 1, 2 and 3 stand for ringtone, notification and alarm.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Besides stopping the timer, forces the label visible, since a tick may have left it hidden.
     * Does nothing while the label hasn't been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Treats the device as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * A negative position is ignored; otherwise the tapped row plays and a play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventLabel();
            getString(R.string.Audio180269_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180269");
        }
    }

    /**
     * Encodes the action in the group id and the row position in the item id, which
     * onContextItemSelected decodes. For example, long-pressing row 5 with sharing enabled adds an
     * entry with group 4 and id 5. The track-info entry needs a non-null item; the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedTrack = playlist.getItem(position);
            if (selectedTrack != null) {
                menu.setHeaderTitle(selectedTrack.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Marks the row current in the activity's playlist; then, only when the adapter has an item at
     * that index and the service is bound, hands the playlist to the service and sends it an
     * explicit play intent carrying the index. Without a bound service only the current index
     * changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            // Action and component both come from the service, so the intent reaches that service
            // class whatever its play action string is.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio180269.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            // Binds with the same intent when no binding exists yet; otherwise refreshes the seek
            // bar for the new track.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist according to isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if(audioService == null || playlist == null)
        {
            return false;
        }
        else
        {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
    }

    /**
     * False without a cache service or with a null or empty uri; otherwise it checks for the
     * file at the cache path.
     */
    private boolean isCachedFile(AudioCacheService cacheService, String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Applies the mode to both the activity's and the service's playlists, persists it, redraws
     * the indicator and optionally toasts. With SHUFFLE the activity's list is shuffled first, and
     * the service's list is shuffled as well only when there is no activity playlist or
     * hasSameOrder reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastResource) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistService = audioService != null ? audioService.getPlaylist() : null;
        if (playlistService != null) {
            playlistService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playlistService.hasSameOrder (playlist)) {
                    playlistService.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum constant's name, which getSavedShuffleMode parses back with
                // valueOf; a stored name that no longer matches a constant makes that read throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastResource != null && toastResource.length() > 0) {
            showToast(toastResource);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: service, activity playlist, indicator,
     * the REPEAT_MODE preference and an optional toast. The service receives the mode through
     * setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastResource) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastResource != null && toastResource.length() > 0) {
            showToast(toastResource);
        }
    }

    /**
     * OK and Cancel both go to yesListener, so every listener passed here has to switch on which;
     * the cancel listener covers back-press or touch-outside dismissal.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reads the modes from preferences; the playlist and service fallbacks only apply when no
     * preferences object is available.
     */
    private void updateIndicators() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        updateShuffleIndicator(shuffleMode);
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Pause shows only when the service is playing and the playlist it plays is this activity's;
     * in every other case, including playback of another activity's playlist, play shows instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylistPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the drawable the button already has and tints it with the accent colour;
     * SEQUENTIAL and any other mode reset the shuffle drawable and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * With -1 the accent becomes the text colour of the toolbar theme, or stays as it was if that
     * theme attribute doesn't resolve; any other value is used directly. The secondary colour is
     * then derived from the accent through ThemeUtils.getInactiveColor, or equals the accent when
     * there's no toolbar theme. Playback controls and time labels take the accent; shuffle and
     * repeat take the secondary colour until their indicator methods retint them.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Decodes a context menu entry: the group id picks the action and the item id is the row.
     * Groups 1 to 4 and 6 come from onCreateItemContextMenu; the others handled here are 11 and 12
     * (download with or without autoplay), 13 (cancel download), 14 and 15 (play), 16 (pause), 17
     * (stop), 18 (restart from zero) and 19 (delete the cache entry). Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        // The item id is the playlist position set in onCreateItemContextMenu. -1 carries no position
        // and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Opening info only stores the item and shows the progress dialog; onPrepareDialog for
            // id 3 starts the actual loading.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Each sound type first needs write-settings access on API 23 and later; once that is
            // granted the storage-permission step follows with the type number carried along.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Builds the share text with buildTrackLabel, falling back to the station name when
            // the label is empty; a missing playlist or item only shows a toast and starts
            // nothing.
            case 4:
                if (shareEnabled) {
                    Intent intent;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);

                        if (selected != null) {
                            String label = buildTrackLabel(selected);
                            String share = label.length() == 0
                                    ? getString(R.string.listening_to, StationNameResolver.resolve(this, shareFallbackId))
                                    : label;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            Toast.makeText(Audio180269.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(Audio180269.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download with autoplay, only for downloadable tracks that aren't live streams. With
            // a bound cache service the call goes straight to it; otherwise the DOWNLOAD intent
            // carries AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.url, false, true);
                        } else {
                            // We're not currently bound to the cache service. Start it up so it handles this request on its own.
                            Intent intent2 = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
                            intent2.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                            startService(intent2);
                        }

                        getEventLabel();
                        getString(R.string.Audio180269_activity_title);
                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180269");
                    }
                }
                break;
            // Same as group 11 but the download doesn't start playback, matching the call
            // CacheCheckTask makes for queued items.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.url, false, false);
                        } else {
                            // We're not currently bound to the cache service. Start it up so it handles this request on its own.
                            Intent intent2 = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item2.url);
                            intent2.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);

                            startService(intent2);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here, so without
            // the service this selection does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventLabel();
                getString(R.string.Audio180269_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180269");
                break;
            // Pause and stop act only on the row the service is currently on within this playlist;
            // picking them on any other row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio180269.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio180269.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track of this playlist, playback seeks to 0 and the saved cache
            // progress is reset; for other rows only the saved progress is reset, which needs the
            // cache service. Rows are redrawn whenever either reset happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateView = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updateView = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        updateView = true;
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the track's cache entry, directly through the bound service or through a
            // started DELETE intent when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(index);
                    if (item3 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item3.url);
                        } else {
                            // We're not currently bound to the cache service. Start it up so it handles this request on its own.
                            Intent intent2 = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item3.url);
                            startService(intent2);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Gives the service the freshly loaded playlist while keeping its place. If the service holds
     * a playlist that is neither equal to the activity's current one nor the same playlist as the
     * loaded one, it returns and leaves the service alone. Otherwise, for an older copy, the
     * current index carries over: the service's index when it points at the service's current
     * item, else that item's position in the loaded list by indexOf and then indexOfUri. Example:
     * service index 3 pointing at its current item gives the loaded playlist index 3.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylistService = audioService.getPlaylist();
            if (currentPlaylistService != null) {
                Playlist.beginComparison();
                if (!currentPlaylistService.equals(playlist)) {
                    if (!currentPlaylistService.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service is playing the playlist that was just loaded; keep its current track.
                    int currentIndex = currentPlaylistService.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(currentPlaylistService.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loadedPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the live playback state even when the two playlists were already equal.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Reached when the service has no playlist or the checks above passed; the loaded
            // playlist then replaces the service's.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;  // if we happen to play, always start at first track
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased, followed by the suffix.
     */
    private static String getEventLabel() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for a null url; otherwise true unless the url is the one whose track-info read last
     * failed.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadTrackInfoHtml);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * If the refresh item exists, puts the spinner layout in its place; if not, leaves a flag that
     * onCreateOptionsMenu acts on and onSaveInstanceState preserves.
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
     * Asks the playlist manager to load the saved playlist file with the given age limit. The
     * value goes into the MAX_AGE_MILLISECS extra, so callers pass milliseconds: 1000 × 60 × 60 ×
     * 24 = 86,400,000 for one day, or 0. The outcome arrives at PlaylistManagerReceiver as a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long maxSecsAgo) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.action.LOAD", null, this, Audio180269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180269_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSecsAgo);
        startService(intent);
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * apply the saved repeat and shuffle modes, reconcile it with the service, redraw rows and
     * indicators, and reattach it to the service if the old one was playing; LOADED also saves it
     * and refreshes seek bar and blinking, EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding from resources, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service exists and either
                // holds no playlist or holds the same playlist as the old one. It implies
                // audioService is non-null, which the later setPlaylist call relies on.
                boolean isPlayingLoadedPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlayingLoadedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands the playlist over through this static getter, the counterpart
                // of the setCurrentPlaylist calls in savePlaylist and expandPlaylist.
                Playlist loadedPlaylist = Audio180269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already points at loadedPlaylist here. Inside applyLoadedPlaylist,
                    // the equals check therefore compares the service's playlist with the newly
                    // loaded one.
                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    // Writes the loaded playlist back through the manager using savePlaylist's
                    // static hand-off.
                    savePlaylist();

                    if (isPlayingLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingLoadedPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlayingLoadedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio180269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    if (isPlayingLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus doesn't define.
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

    /**
     * Ignores null or empty text; otherwise reuses the single Toast, creating it on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A fixed file name, so every instance shares the stored shuffle and repeat modes, unlike
     * getPreferences used for the scroll position, which is keyed by the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name with SEQUENTIAL as the default when the key is missing. The playlist,
     * service and SEQUENTIAL fallbacks only apply when getPrefs returns null; a stored name that
     * isn't a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
     * the accent colour; OFF and any other mode show the plain drawable in the secondary colour.
     * Each case sets the drawable so the icon left by the previous mode is replaced.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirror of getSavedShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Creates the adapter on the first call, passing this activity as context and as both
     * listeners, or swaps the playlist into the existing adapter. Then scrolls to the row saved
     * under listIndex by savePlaylistState (0 when none) and handles a pending play of track 0
     * when the service is stopped or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio180269));
            } else {
                PlaylistAdapter adapter2 = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int topItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topItem);
                }
            }

            if (pendingScrollToCurrent && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingScrollToCurrent = false;
            }
        }
    }

    /**
     * Records the first completely visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state name and current index. Runs in onPause and before a manual refresh
     * so the list position survives the rebuild.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it, and writes it to the
     * title view when that view is found.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Looks the seek bar up if needed and rewinds bar and elapsed label to zero, leaving its max
     * and enabled state as they were.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always re-finds the seek bar, since onStop clears it. The bar is enabled only while the
     * service plays this playlist; once the track is prepared, max is its duration, progress and
     * both labels follow the service, -1 values show "0:00", and progressUpdater starts if
     * playing. An unprepared track shows 0. The listener seeks only on user drags and only while
     * this playlist plays, though it always updates the elapsed label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingTheseTracks = (audioService != null && isPlayingCurrentPlaylist());
            if (isPlayingTheseTracks) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Only reached while this playlist is playing, so audioService is non-null here.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Ignores every player broadcast while the service is unbound or holds another playlist, so
     * another activity's playback never changes these controls. State changes update buttons,
     * blinking and the seek bar, then redraw the rows; position, now-playing text and error
     * broadcasts update the matching view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; a missing or unknown value
                    // makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Blanks the status on stop unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track text. Non-empty text is replaced by a blank
                    // while the service is stopped, except when the status currently reads
                    // no_track, in which case the new text is shown.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                    setStatusText(message);
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When bound, play hands the activity's playlist to the service and starts its current index
     * (0 without a playlist). Prev and next go through the service when it plays this playlist;
     * otherwise they only move the activity's current index and redraw rows. Shuffle toggles
     * between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio180269.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventLabel();
                    getString(R.string.Audio180269_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180269");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio180269.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio180269.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio180269.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio180269.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio180269.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio180269.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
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
     * Inflates the controls stub, wires the buttons and list, restores dialog and menu state from
     * savedInstanceState, then obtains the playlist: an expandable playlist is loaded through the
     * playlist manager unless it is already loading or expanding, while a fixed one is built from
     * resource arrays on the spot and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180269_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of assigning a new
            // one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleArrow = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleArrow != null) {
            shuffleArrow.setOnClickListener(this);
        }

        ImageButton repeatArrow = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatArrow != null) {
            repeatArrow.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        // Track info that was showing or still loading sets trackInfoPending, which later makes
        // loadPlaylist receive a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingScrollToCurrent = false;
        // While the manager is busy no second load is started. A fresh creation recomputes
        // expandability; a recreation keeps the restored flags. A running expansion shows the
        // spinner.
        if (Audio180269_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean isRestoring = (savedInstanceState != null);
            if (!isRestoring) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180269_track_types, R.array.Audio180269_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio180269_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180269_track_types, R.array.Audio180269_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when track info is showing or pending, otherwise 1000 × 60 × 60 × 24 =
                // 86,400,000 ms, one day.
                long millisecondsSinceLastSave = (showingTrackInfo || trackInfoPending) ? 0 : (1000l * 60 * 60 * 24);
                loadPlaylist(millisecondsSinceLastSave);
            } else {
                // A fixed playlist: tracks come from the four resource arrays, modes from
                // preferences, and refreshPlaylistView creates the adapter right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180269/playlist_555936_531164_180269";
                expander = expander.withTracks(this, R.array.Audio180269_track_files,
                        R.array.Audio180269_track_titles,
                        R.array.Audio180269_track_descriptions,
                        R.array.Audio180269_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = Audio180269.this.getClass().getName();

                Playlist playlist = expander.build();
                this.playlist = playlist;

                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor derive the accent from the toolbar theme.
        applyThemeColor(-1);
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180269_activity_title);
    }
    /**
     * Id 2 is the track-info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo. Id 3 is
     * an indeterminate progress dialog; cancelling it while a task runs aborts the task and
     * removes the dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a
     * new load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    /**
     * A background of -1 keeps the current controls background; the tint is always reapplied, with
     * -1 meaning the theme-derived accent.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(tintColor);
    }

    /**
     * Without metadata (null or the empty instance) the title is the item's and the stream section
     * is blank. With metadata a non-empty song title is appended after two line separators, so
     * item "Radio" and song "Tune" give "Radio", a blank line, then "Tune"; the stream section
     * lists online status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are always cleared and the description copied.
     */
    private void setTrackInfoFields(AudioItem item, TrackMetadata2 metadata) {
        if (metadata == null || metadata == TrackMetadata2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder shoutcastInfo = new StringBuilder();
            String status = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcastInfo.append(status);
            shoutcastInfo.append(lineSeparator);
            shoutcastInfo.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            shoutcastInfo.append(lineSeparator);
            shoutcastInfo.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            shoutcastInfo.append(lineSeparator);
            shoutcastInfo.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            shoutcastInfo.append(lineSeparator);
            shoutcastInfo.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = shoutcastInfo.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Clears the task and pending item immediately, possibly on the loading task's callback
     * thread, then posts the dialog work to the main thread: remove the progress dialog, fill the
     * fields, reset the scroll, show dialog 2 and log whether the url matches the last failed one.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isDifferentFromLastBad(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }
    /**
     * Cancels an unfinished track-info load and drops the service reference; the unbinding itself
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }
    /**
     * Runs each time a dialog is shown. For id 2 it fills the sections from the trackInfo fields,
     * hiding heading, line and text together when a field is empty. For id 3 it starts loading
     * info for pendingTrackInfoItem: live streams use RemoteTrackInfoTask2 unless the url failed
     * before, other tracks read metadata from the bundled asset or the remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the no-title text rather than a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View underlineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                underlineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                underlineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                underlineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Make it scroll to trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, once the ScrollView knows
                            // its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live stream whose url hasn't failed before gets a fresh
                    // RemoteTrackInfoTask2 read; the task is stored so the progress dialog's
                    // cancel and onDestroy can abort it.
                    if (isDifferentFromLastBad(pendingItem.url)) {
                        pendingTrackInfoItem = pendingItem;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(pendingItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed read marks this uri as bad for later requests.
                                // showTrackInfo then treats it like empty metadata.
                                lastBadTrackInfoHtml = pendingItem.url;
                                showTrackInfo(pendingItem, null);
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.url});
                    } else {
                        // It's a live stream whose track info failed before.
                        showTrackInfo(pendingItem, TrackMetadata2.empty());
                    }
                } else {
                    // Non-live tracks share one listener whether read from an asset or remotely;
                    // it clears the task state and posts the switch from progress dialog to info
                    // dialog onto the main thread.
                    pendingTrackInfoItem = pendingItem;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata metadata) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Without tags the artist, album and year are blanked, so
                                        // an earlier track's details never show.
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder when there is one: folder
                    // "audio" and url "a.mp3" give "audio/a.mp3"; with a null or empty folder the
                    // url is used as is. If opening fails, the task is dropped and a toast
                    // replaces the progress dialog.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = pendingItem.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Show an error message.
                                        Toast.makeText(Audio180269.this, R.string.track_info_could_not_be_loaded, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.url});
                    }
                }
            } else {
                // Reached when no item is pending, for example after recreation without a saved
                // item; the progress dialog is closed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            // Show an error message.
                            Toast.makeText(Audio180269.this, R.string.no_selected_track_for_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    //region Menu Stuff

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries matching the saved modes each time the menu is prepared.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(menuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuItemId;
                // default shares the OFF branch, so an unexpected mode checks the off entry.
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items set handled to false, so after the mode changes the superclass still receives
     * the selection and its result is returned. Repeat items need a playlist; without one the
     * superclass gets them. Refresh saves the scroll position, re-expands the playlist and logs
     * the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(Audio180269.this, isPlayingCurrentPlaylist(), audioService, layoutManager);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio180269.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share: {
                String label = "";
                // While a track is prepared the label comes from the service's now-playing text,
                // ignoring empty or no_track text, with the track url appended when it should be
                // shared; otherwise from the activity's current item. An empty result falls back
                // to the station name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.shouldShareUrl()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, StationNameResolver.resolve(this, shareFallbackId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventLabel();
                getString(R.string.Audio180269_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180269");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only when needRefreshAction holds; keeping it also starts a spinner that was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    //endregion

    @Override
    protected void onStop() {
        super.onStop();

        // Only an expandable playlist is saved, and only when the manager isn't already saving or
        // expanding.
        if (playlistExpandable) {
            // Make sure we save any unsaved playlist changes.
            if (!Audio180269_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding so the background pass stops using the service references it
        // reads from the activity.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // The player binding is released only if it completed; the cache binding, issued on every
        // onStart, is always released and its reference dropped.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheService = null;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next updateSeekBar and setStatusText look the views up again; the spinner
        // and blinking are stopped and the time label left visible.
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

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.action.SAVE", null, Audio180269.this, Audio180269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180269_playlist.json");
        Audio180269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean retainingInstance;

    /**
     * retainingInstance is true from a configuration-change retain until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position every time the activity leaves the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Writes the state onCreate reads back under the same keys. The track-info scroll position is
     * taken from the live ScrollView only while the dialog is showing; otherwise the key is left
     * out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    /**
     * Binds the player service with a START intent unless a binding exists or is pending, binds
     * the cache service on every start, registers the three receivers and refreshes the seek bar.
     * On the first start audioService is still null here, so the bar stays disabled until
     * onServiceConnected calls updateSeekBar again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio Playback Service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START",
                    null,
                    Audio180269.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only for expandable playlists: refreshes ads and, depending on the manager's status,
     * re-expands after EXPANDED or reloads after SAVED with a one-day limit of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio180269_PlaylistManager.getStatus(Audio180269.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000l * 60 * 60 * 24);
            }
        }
    }

    /**
     * Publishes a playlist built from the expander's key and the saved modes, without the resource
     * tracks onCreate adds, to the manager's static slot, then sends EXPAND with the four track
     * resource arrays and the file name, asking for a save afterwards. The outcome comes back as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180269_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio180269.this);
        expander.key = "Audio180269/playlist_555936_531164_180269";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = Audio180269.this.getClass().getName();
        Playlist playlist = expander.build();

        Audio180269_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180269_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180269_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180269_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180269_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180269_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If write access is now granted
     * and a request is pending, the flow continues with the storage-permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound types that requestRingtonePermission passed as request codes; a
     * grant sets the pending track as that kind of sound, and any other code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }

        // Clear the type that we were waiting for.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with an item, that the
     * item isn't a live stream, and telephony when the type is a ringtone; each failure shows a
     * toast. Otherwise SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio180269.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio180269.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio180269.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio180269.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text: the title, followed in parentheses by whichever of artist, album and
     * year exist, then the url when shouldShareUrl allows; without a title, only the url. For
     * example title "Song", artist "Band" and album "LP" give "Song (Band, LP)". The result is
     * always wrapped in the listening_to string, even when empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String sharedText = "";

        if (item != null) {
            boolean hasTitle;
            String title = item.title;
            if (title != null && title.length() > 0) {
                hasTitle = true;
            } else {
                hasTitle = false;
            }

            // If there is a title, add artist, album and year where present.
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                sharedText = title;
            } else {
                // There is no title. Use the URI even if it's invalid.
                if (item.url != null && item.url.length() > 0) {
                    sharedText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, sharedText);
    }

    /**
     * The class names come from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
