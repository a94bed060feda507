/*
 * Hosts a scrollable list of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, while playback itself runs in a bound AudioService and cache bookkeeping in a bound
 * AudioCacheService. onCreate either builds the list at once from resource arrays or asks
 * Audio180233_PlaylistManager to load or expand a saved list, whose result comes back as
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so each start is paired with one
 * stop. Player state comes back as broadcasts that drive the seek bar, the time labels, which of
 * play or pause is shown, and a blinking time label while paused. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the activity's and the service's playlists. Row
 * context menus lead to ringtone setting behind two permission prompts, sharing, a track info
 * dialog and cache commands.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
import android.app.Activity;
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

/**
 * Acts as the click listener for the control buttons and as the adapter's callback for row taps
 * and row context menus, so all three paths end in methods of this activity.
 */
public class Audio180233 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean debugLogging = true;

    /**
     * Static, so every instance of this activity shares the one helper; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdHelper activityHelper = new MivorioActivity.AdHelper();

    /**
     * Passed to StationNameResolver to build the fallback share text when no track text can be
     * made; nothing in this class changes it from -1.
     */
    int folderId = -1;

    @Override
    protected final boolean shouldShowAds() {
        // Ad display is decided by the shared helper, not by per-instance state.
        return activityHelper.isEnabled(this, "none");
    }

    private static String getEventName() {
        // Lower-casing "Audio" gives "audio", so this always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Last text put in the track title view; it is saved in the bundle and compared with the
     * no_track string so a stop only blanks real track text.
     */
    private String statusText;
    private int controlsBackgroundColor;
    /**
     * The activity's own list. It is replaced by the service's instance when both describe the
     * same playlist, so index and state changes are then shared.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheListener cacheWatcher;
    /**
     * Both pending values are -1 when no ringtone request is in flight; they hold the request
     * across the settings screen and the runtime permission dialog and are reset to -1 at every
     * exit of that flow.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays describe a list that must be expanded by the playlist manager
     * instead of being built directly; saved across recreation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until audioConnection connects; onServiceDisconnected only clears serviceBound, and the
     * reference itself is dropped in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation started each time the cache service connects; cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One toast is reused so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Content view of the track info dialog, inflated once by onCreateDialog and filled by
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; saved in the bundle only while the dialog is showing and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null while the progress dialog flow is in progress;
     * it is saved in the bundle so a recreated activity knows a fetch was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Current info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Cancelable trackInfoTask;
    /**
     * URL of a live stream whose info page fetch failed, compared by isNewBadHtml so that URL is
     * not fetched again. It is volatile, so a write from any thread is seen by reads on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Both colors are overwritten by applyThemeColors during onCreate; activeColor tints enabled
     * controls and inactiveColor tints the shuffle and repeat icons when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is true only between connect and unbind; serviceBinding marks that a bind was
     * requested so onStart does not bind twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * These flags decide which context menu entries are added and which selections act; the
     * ringtone ones start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Cached view; onStop and playTrack null it so the next setStatusText looks it up again, and
     * updateSeekBar uses null as the cue to refresh the track text.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flips on every blinker tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread;
     * showTrackInfo relies on this to touch views from a task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Set only when the options menu keeps the refresh item; null means the spinner cannot be
     * shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
     * start it once the item is available.
     */
    private boolean startProgressWhenReady;

    //
    // MUSIC SERVICE METHODS
    //

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs when the bind from onStart or playTrack completes. It adopts or seeds the service's
        // playlist, then brings the seek bar, indicators and the paused blink up to date.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Get the content service from our binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Called right after audioService is set so the seek bar, time labels and buttons
            // reflect the current player state.
            updateSeekBar();

            // onStop stops the blinker, so reconnecting to a paused service starts it again here.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {

                if(blinker != null)
                    blinker.start();
            }

            if(playlist != null) {

                if(audioService != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service is handed this activity's list without resuming, so a play
                    // request from this screen uses it.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {

                        // Set playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                    } else {

                        // If the service is playing the same list, use the service playlist
                        if (playlist.isSamePlaylist(servicePlaylist)) {

                            playlist = servicePlaylist;

                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            // The adapter must be pointed at the adopted instance too, or rows
                            // would keep showing the old list's state.
                            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (listAdapter != null)
                                listAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A refresh that waited for the service starts from the first track once the
                    // service is there.
                    if (pendingPlaylistRefresh) {

                        playTrack(0);
                        pendingPlaylistRefresh = false;
                    }
                }
            }

            // Indicators are redrawn from the saved preferences, which may have changed while the
            // activity was unbound.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    /**
     * Bound on each onStart; on connect it queues a save of the cache state and starts the
     * background reconciliation of list rows against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Get the content service from our binder
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            // cacheBound is cleared again on disconnect; cacheService itself is cleared in onStop.
            cacheBound = true;

            cacheService.queueSave("Audio180233_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.audio = Audio180233.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheWatcher = null;
        }
    };


    /**
     * Blinks the current time label while playback is paused; started on Paused broadcasts and on
     * reconnect, and stopped on Playing, Stopped, Preparing and in onStop.
     */
    private RepeatingTask blinker = new RepeatingTask(
            new Runnable() {
                @Override
                public void run() {

                    if(currentTimeView != null) {

                        // Shows the label when blinkOn is true and hides it otherwise, then flips
                        // the flag, so consecutive ticks alternate.
                        if(blinkOn)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);

                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Polls the service for the play position and reschedules itself every 1000 ms while the
     * service reports playing. Once playback stops it stops rescheduling; updateSeekBar posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            if (audioService == null)
                return;

            if(seekBar != null) {

                int position = audioService.getPosition();

                // A position of -1 means the service has no position, so the label shows 0:00.
                if (position != -1) {

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));


                } else {

                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // See if it is still playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Turns the service's broadcasts into UI updates. It ignores every broadcast unless the
     * service is playing this activity's playlist, because another list's state must not appear
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {

                String actionState = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; valueOf
                // throws for any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(actionState);

                switch(playbackState) {

                    case Playing:

                        updateSeekBar();
                        // true lets updateControlButtons show pause, as long as the service is on
                        // this list.
                        updateControlButtons(true);

                        if(blinker != null && currentTimeView != null) {

                            // Once playing, make sure time is visible
                            blinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:

                        // Get seekbar
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updateControlButtons(false);

                        if(blinker != null && currentTimeView != null) {

                            // Once stopped, make sure time is visible
                            blinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blank the status
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setStatusText("");

                        break;

                    case Paused:

                        updateControlButtons(false);

                        if(blinker != null)
                            blinker.start();

                        break;

                    case Preparing:

                        // Read the track title from the audio service
                        if(audioService != null)
                            setStatusText(audioService.getNowPlayingText());

                        updateControlButtons(true);

                        if(blinker != null && currentTimeView != null) {

                            // While preparing, make sure time is visible
                            blinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;

                    default:
                        break;
                }

                // Get the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // Position arrives in the broadcast, so the seek bar follows seeks and jumps
                    // without polling.
                    int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track message. Non-empty text is blanked when the
                // service is stopped and the current text is not that message, so a stopped player
                // shows nothing instead of a stale title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setStatusText(text);

            } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {

                // See if a message has been provided
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error results while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Get the type of action
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // The ringtone is now set

            } else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the activity's list,
     * keeps the saved shuffle and repeat modes, and is pushed to the service when the service was
     * on the same list. "Not loaded" starts an expansion, and an expand error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Get the type of action
            if ("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // See if there was a playlist service operating on the system Playlist
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the play mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist takes the repeat and shuffle
                // modes from the saved preferences
                Playlist loadedPlaylist = Audio180233_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the service is playing, make sure the playlist it is using is current, too.
                    updateServicePlaylist(playlist);

                    // Update the list
                    refreshList();

                    // Update the shuffle indicator to match the shuffle mode
                    updateShuffleIndicator(getShuffleMode());

                    // Update the repeat indicator to match the repeat mode
                    updateRepeatIndicator(getRepeatMode());

                    // Mark list saved with fresh info
                    savePlaylist();

                    // If this is the same list the service started
                    // playing, log it for the service.
                    if (updateService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // A paused service on this list needs the blink restarted after the reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Start loading the list from the raw resource
                expandPlaylist();

            } else if ("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // See if there was a playlist service operating on the system Playlist
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the play mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Make sure to update the activity copy to match
                // any change in play mode and shuffle mode since we started
                // this process
                Playlist loadedPlaylist = Audio180233_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Update the list
                    refreshList();

                    // Update the shuffle indicator to match the shuffle mode
                    updateShuffleIndicator(getShuffleMode());

                    // Update the repeat indicator to match the repeat mode
                    updateRepeatIndicator(getRepeatMode());

                    // If this is the same list the service started
                    // playing, log it for the service.
                    if (updateService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner is stopped whether or not an expanded list was found.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.ERROR".equals(action)) {

                // See if a status has been provided
                String statusKey = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");

                if (statusKey != null) {

                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);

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

    /**
     * Makes the service play newPlaylist while keeping its current track. If the service holds an
     * instance other than the activity's list, that instance must be the same playlist; otherwise
     * the method returns and the service is left alone. The current item is looked up in the new
     * list, first as an item and then by URL, and the new list gets the service's player state.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {

        if(audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.beginComparison();

                // If the service list is not the activity list, the playlist has changed
                if (!servicePlaylist.equals(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // If the service's current item is not at its current index,
                    // find the service's current item in the new list
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            currentIndex = newPlaylist.indexOf(currentItem);

                            // If we can't find the item, try the URI
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);

                        } else
                            currentIndex = -1;
                    }

                    // Make sure the index is valid
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Make sure the new list has the right current state
                newPlaylist.playerState = audioService.getState();
            }

            // Make sure the service is playing the same playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Runs off the UI thread once the cache service connects. It walks every playlist row: cached
     * flags are cleared when the file cannot be confirmed, queued downloads are restarted when
     * storage is writable, stale playing or streaming states are reset, and the row the service is
     * on gets the service's state. It returns true when any cache entry changed, and onPostExecute
     * then repaints the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio180233 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean modified = false;
            AudioCacheService cacheService = audio.cacheService;

            // Without a list or a cache service there is nothing to reconcile, so the result is
            // false.
            if(audio.playlist == null || cacheService == null)
                return new Boolean(modified);

            // Files can only be confirmed when storage is readable; if it is not, every cached
            // flag is cleared below.
            boolean verifyCacheFiles = NetworkUtils.isStorageReadable();
            boolean allowDownloads = NetworkUtils.isStorageWritable();
            CacheItem cacheItem;

            // Now we have to check each item to see if the media was cached
            // and the file is still there
            if(audio.audioService != null) {

                // Get the current track
                boolean serviceOnPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem currentItem;

                // When the service is on another playlist, currentItem is AudioItem.empty() and
                // each row is compared against it.
                if(serviceOnPlaylist)
                    currentItem = audio.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();

                int itemCount = audio.playlist.size();

                // Check each item to see if it has been deleted from cache
                for(int i = 0; i < itemCount && !isCancelled(); ++i) {

                    AudioItem track = audio.playlist.getItem(i);

                    if(track == null)
                        continue;

                    String uri = track.url;
                    boolean currentOnlyItem = track.isSameTrack(currentItem);

                    if(cacheService.contains(uri)) {

                        cacheItem = cacheService.getItem(uri);

                        // Unless the cache file is confirmed to exist,
                        // the item is no longer cached
                        if(cacheItem.cached && !(verifyCacheFiles && audio.cacheFileExists(cacheService, uri))) {

                            cacheService.setCached(uri, false);

                            modified = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // See if we are allowed to start downloads
                        if(allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {

                            // Restart this queued download on the cache service
                            if(track.isDownloadable() && !track.type.isLiveStream())
                                cacheService.download(track.url, false, false);

                        } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {

                            // Cache state says playing or streaming, but make
                            // sure the service really is on this item
                            if(!serviceOnPlaylist || !currentOnlyItem) {

                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                modified = true;
                            }
                        }
                    }

                    // Now, see if we need to fix the cache state on
                    // this item to match service state
                    if(serviceOnPlaylist && currentOnlyItem) {

                        if(audio.audioService.isPlaying()) {

                            // We are playing audio
                            if(audio.audioService.isStreaming()) {

                                // Change the stream state
                                cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                modified = true;

                            } else {

                                // We are playing a file
                                cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                modified = true;
                            }

                        } else if(audio.audioService.isPaused()) {

                            // We are now paused
                            cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                            modified = true;
                        }
                    }
                }

            } else {

                // Can't tell if the current track is streaming or playing, but we can
                // mark any files in the list that were in cache but now are deleted
                int itemCount = audio.playlist.size();

                // Check each item to see if it has been deleted from cache
                for(int i = 0; i < itemCount && !isCancelled(); ++i) {

                    AudioItem track = audio.playlist.getItem(i);
                    if(track == null)
                        continue;

                    String uri = track.url;

                    if(cacheService.contains(uri)) {

                        cacheItem = cacheService.getItem(uri);

                        // Unless the cache file is confirmed to exist,
                        // the item is no longer cached
                        if(cacheItem.cached && !(verifyCacheFiles && audio.cacheFileExists(cacheService, uri))) {

                            cacheService.setCached(uri, false);

                            modified = true;
                        }
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Runs on the UI thread, where touching the adapter is allowed; a cancelled task or an
            // unchanged cache leaves the list alone.
            if(!isCancelled() && ((Boolean)result).booleanValue()) {

                if(audio.recyclerView != null) {

                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null or empty URI, or when no cache service is given. Otherwise it checks the
     * file at the path the cache service reports for that URI.
     */
    private boolean cacheFileExists(AudioCacheService service, String uri) {

        return service != null && uri != null && uri.length() > 0
                && new File(service.getPath(uri)).exists();
    }

    /**
     * Builds the screen: inflates the controls, wires their clicks, sets up the list, restores
     * saved dialog and status state, then either starts a load or expansion through the playlist
     * manager or builds the static list directly. A manager operation already in progress is not
     * started again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the action bar title
        setActivityTitle(R.string.Audio180233_activity_title);

        // The controls come from a stub; if inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {

            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not yet cached; updateControlButtons uses the same fields.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);

        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);

        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeat != null)
            repeat.setOnClickListener(this);

        // The list view is required: later calls on it assume the layout contains it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasGettingTrackInfo = false;

        if (savedInstanceState != null) {

            // Restore track info task state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending track item means the progress dialog flow was under way, which changes the
            // load age below.
            if (pendingTrackItem != null)
                wasGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore track info text
            statusText = savedInstanceState.getString("StatusText");

            // Restored text is shown at once so the title does not flash empty.
            if(statusText != null) {

                // Put the status text back where it was
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get from the bundle
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a connecting service or refreshList act on this flag, and neither should start
        // playback on creation.
        pendingPlaylistRefresh = false;

        // If the manager is already loading, for example across recreation, its broadcast will
        // deliver the list and no second request is sent.
        if(!Audio180233_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio180233_track_types, R.array.Audio180233_track_files);

            if(playlistExpandable) {

                // This list came from a playlist - monitor
                // and refresh every 24 hours
                needRefreshAction = true;

                // A saved list up to 24 × 60 × 60 × 1000 = 86,400,000 ms old is accepted normally;
                // while the info dialog is showing or pending, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !wasGettingTrackInfo ? 24L * 60L * 60L * 1000L : 0L);

            } else { // Use static list

                // A list that needs no expansion is built synchronously from the resource arrays
                // with the saved shuffle and repeat modes.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio180233/playlist_555936_531164_180233";

                Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .withTracks(this, R.array.Audio180233_track_files,
                                R.array.Audio180233_track_titles,
                                R.array.Audio180233_track_descriptions,
                                R.array.Audio180233_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }

        } else {

            // On a fresh start with a load under way the expandable flag is recomputed; after
            // recreation the bundle already restored it.
            if(savedInstanceState == null) {

                // Verify that we should have an expandable playlist
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio180233_track_types, R.array.Audio180233_track_files);

                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown again if an expansion was running when the activity was
            // recreated.
            if(Audio180233_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {

            displayRotation = display.getRotation();
        }

        // -1 makes the control tint come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Rotation of the default display, read in onCreate when a display is available; -1 otherwise.
     */
    private int displayRotation = -1;

    /**
     * Finishes a storage permission request. The request code is the context-menu group id (1, 2
     * or 3) passed from setAsRingtoneWithPermission, and it is mapped to ringtone types 1, 2 and
     * 4. Pending state is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,   String[] permissions, int[] grantResults) {

        switch(requestCode) {

            case phoneRingtoneGroupId:

                // Only a grant of the first requested permission goes on to set the sound; a
                // denial or an empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, phoneRingtoneType);

                break;

            case notificationRingtoneGroupId:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, notificationRingtoneType);

                break;

            case alarmRingtoneGroupId:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, alarmRingtoneType);

                break;

            default:

                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);

                break;
        }

        // Cleared for every code, including ones passed to the superclass, so no request stays
        // pending.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }


    /**
     * Pairs with onStop: binds the audio service unless bound or binding, binds the cache service,
     * registers the three receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Listen for service events
        if (serviceBound == false && serviceBinding == false) {

            // Bind to the music service
            serviceBinding = true;

            // Player type 0 is sent with the bind intent, matching the playerType set on the
            // service elsewhere in this class.
            Intent startIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when their field is null; onStop unregisters them and
        // nulls the fields, so each start registers exactly once.
        if (audioServiceReceiver == null) {

            // Register to receive audio service events
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");

            stateFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, stateFilter);
        }

        if (ringtoneReceiver == null) {

            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {

            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // Even before the bind completes, this disables the seek bar until the service is known to
        // be on this list.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Flag read elsewhere to tell a configuration change from a real exit; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The scroll position and playback state are saved on every pause so refreshList can
        // restore the scroll later.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update shuffle menu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if(shuffleMenu != null) {

            SubMenu shuffleMenuList = shuffleMenu.getSubMenu();

            if(shuffleMenuList != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the "on" entry.
                int shuffleMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleMenuItem = shuffleMenuList.findItem(shuffleMenuId);

                if(shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }

        // Update repeat menu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if(repeatMenu != null) {

            SubMenu repeatMenuList = repeatMenu.getSubMenu();

            if(repeatMenuList != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatMenuId;

                // A mode outside the three handled ones checks "off".
                switch(repeatMode) {

                    case OFF:

                        repeatMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:

                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    default:

                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenuItem = repeatMenuList.findItem(repeatMenuId);

                if(repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * On return to a stopped activity with an expandable list, a list the manager reports as
     * EXPANDED is expanded again, and a SAVED one is reloaded if no older than one day (86,400,000
     * ms).
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio180233_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {

                // Load the playlist
                startPlaylistLoad(24L * 60L * 60L * 1000L); // 1 day max age(in milliseconds)
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Writes every value onCreate reads back, under the same keys, so those keys must be changed
     * in both places together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save track info task state
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // stored field value is not written.
        if(showingTrackInfo && trackInfoView != null) {

            // Get the scroll view's current position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {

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

        // Save flag for expand required
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save track info text
        outState.putString("StatusText", statusText);
    }

    /**
     * Pairs with onStart: saves an expandable list unless a save is running, cancels the cache
     * task, unbinds both services, unregisters the receivers, drops cached views and stops the
     * spinner and the blink.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Skipped while a save is already in progress so two saves of the same file do not
        // overlap.
        if(playlistExpandable && !Audio180233_PlaylistManager.isSaving(this))
            savePlaylist();

        // Cancelled before unbinding, since the task reads cacheService and audioService.
        if(cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Check to see if the activity is bound to the service
        if (serviceBound) {

            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheService = null;

        if(audioServiceReceiver != null) {

            unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {

            unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {

            unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Views are dropped so later lookups find them again in case the view tree changed.
        trackTitleView = null;

        seekBar = null;

        // Stop refresh animation
        stopRefreshAnimation();

        // onServiceConnected starts it again if the service is still paused
        if(blinker != null)
            blinker.stop();

        // The blink may have left the label hidden, so it is forced visible.
        if(currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A running info fetch is cancelled so it does not report back to a destroyed activity.
        if(trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected final String getActivityType() {

        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {

        return getString(R.string.Audio180233_activity_title);
    }

    @Override
    protected final void setContentLayout() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 leaves the controls background as it is; the title color is applied in
     * either case.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int titleColor) {

        if(backgroundColor != -1) {

            controlsBackgroundColor = backgroundColor;

            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsContainer != null)
                controlsContainer.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(titleColor);
    }

    /**
     * A titleColor of -1 takes the text color of the toolbar theme, keeping the previous
     * activeColor if the theme attribute is missing. The inactive color is derived from the active
     * one when the theme is present and otherwise equals it. Play, pause, previous, next and the
     * time and title labels get the active color; shuffle and repeat get the inactive color until
     * their indicators are redrawn.
     */
    private void applyThemeColors(int titleColor) {

        // See if we should use the color from the attributes or from the style
        if(titleColor == -1) {

            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if(resId != 0) {

                Context styleId = ThemeUtils.getThemedContext(this, resId);

                activeColor = ThemeUtils.getTextColor(styleId);
            }

        } else
            activeColor = titleColor;

        // This color is used for the shuffle and repeat options
        inactiveColor = activeColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if(resId != 0) {

            Context styleId = ThemeUtils.getThemedContext(this, resId);

            inactiveColor = ThemeUtils.getInactiveColor(styleId, activeColor);
        }

        ImageView control = (ImageView)findViewById(R.id.play);
        if (control != null)
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        control = (ImageView)findViewById(R.id.pause);
        if (control != null)
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        control = (ImageView)findViewById(R.id.prev);
        if (control != null)
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        control = (ImageView)findViewById(R.id.next);
        if (control != null)
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        control = (ImageView)findViewById(R.id.indicator_shuffle);
        if (control != null)
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        control = (ImageView)findViewById(R.id.indicator_repeat);
        if (control != null)
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Handles the control buttons. Play hands the activity's list to the service and starts the
     * current index. Previous and next go through the service when it is on this list, and
     * otherwise only move the list's own index and redraw rows. Shuffle toggles, and repeat cycles
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {

        if(view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {

            if(audioService != null) {

                // Set the playlist to use
                audioService.setPlaylist(playlist);

                audioService.playerType = 0;

                // Start playing it
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // The current index of the list is sent, or 0 when there is no list.
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

                // Start the media service and let the player take over
                startService(intent);

                // Log event
                getEventName();
                getString(R.string.Audio180233_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180233");
            }

        } else if (id == R.id.pause) {

            if(audioService != null) {

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }

        } else if (id == R.id.stop) {

            if(audioService != null) {

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }

        } else if (id == R.id.prev) {

            // The service's previous action applies only when it is on this list; otherwise the
            // list's index moves without playback.
            if (isPlayingThisPlaylist()) {

                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);

            } else if(playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {

                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);

            } else if(playlist != null) {

                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Only SEQUENTIAL turns shuffle on; any other mode turns it off.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {

            // Get current mode
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Determine new mode
            switch(repeatMode) {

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


    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog to fill, and both of its close paths clear showingTrackInfo. The
     * progress dialog cancels the running fetch when cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case trackInfoDialogId:

                // Create the layout from the track info template
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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

            case trackInfoProgressDialogId:

                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling with no task running leaves the dialog for its own dismissal.
                        if(trackInfoTask != null) {

                            // Cancel the download task
                            trackInfoTask.cancel(true); // Interrupt if running

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Close the dialog
                            removeDialog(trackInfoProgressDialogId);
                        }
                    }
                });

                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, fills each section from the stored fields; an empty or null value hides
     * that section's heading, divider line and text. For the progress dialog, starts the fetch:
     * live streams use the stream info task unless their URL last failed, assets use the asset
     * task on a file descriptor, and other items use the remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == trackInfoDialogId) {

            // Fields are applied only while the dialog is meant to be showing, so a restore after
            // the dialog closed does not refill it.
            if(showingTrackInfo) {

                if(trackInfoView != null) {

                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if(textView != null) {

                        // A missing title shows the "no title" string instead of leaving the field
                        // empty.
                        if(trackInfoTitle == null || trackInfoTitle.length() == 0)
                            textView.setText(getString(R.string.track_has_no_title));
                        else
                            textView.setText(trackInfoTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist == null || trackInfoArtist.length() == 0) {

                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(textView != null) {

                            textView.setVisibility(View.GONE);
                        }

                    } else {

                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null) {

                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum == null || trackInfoAlbum.length() == 0) {

                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(textView != null) {

                            textView.setVisibility(View.GONE);
                        }

                    } else {

                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null) {

                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear == null || trackInfoYear.length() == 0) {

                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(textView != null) {

                            textView.setVisibility(View.GONE);
                        }

                    } else {

                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null) {

                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {

                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(textView != null) {

                            textView.setVisibility(View.GONE);
                        }

                    } else {

                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null) {

                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription == null || trackInfoDescription.length() == 0) {

                        if(heading != null)
                            heading.setVisibility(View.GONE);

                        if(line != null)
                            line.setVisibility(View.GONE);

                        if(textView != null) {

                            textView.setVisibility(View.GONE);
                        }

                    } else {

                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null) {

                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null) {

                                // The scroll is posted so it runs after the new text has been laid
                                // out; earlier it would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }

        } else if (id == trackInfoProgressDialogId) {

            AudioItem item = pendingTrackItem;

            if(item != null) {

                // See if this is a live stream
                if (item.type.isLiveStream()) {

                    // Only read the stream page if it hasn't already failed
                    if (isNewBadHtml(item.url)) {

                        // Kept so recreation during the fetch knows a fetch was pending.
                        pendingTrackItem = item;

                        StreamTrackInfoListener listener = new StreamTrackInfoListener(this, item);

                        RemoteTrackInfoTask2 streamInfoTask = new RemoteTrackInfoTask2(listener);

                        trackInfoTask = streamInfoTask;

                        // Show track info
                        streamInfoTask.execute(new String[]{item.url});

                    } else {

                        // Show track info (without ShoutCast data)
                        showTrackInfo(item, TrackMetadata2.empty());
                    }

                } else {

                    // Save it for later so we can show info
                    pendingTrackItem = item;

                    // Get the info listener
                    Audio180233MetadataCallback trackInfoListener = new Audio180233MetadataCallback(this, item);

                    // Assets are read locally through a file descriptor instead of being fetched.
                    if(item.isAsset()) {

                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);

                        trackInfoTask = assetInfoTask;

                        try {

                            String assetFileUri = item.url;

                            // Create the file name
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetFileName;
                            // The list's folder is prefixed when set, so folder "sounds" and URL
                            // "a.mp3" open "sounds/a.mp3", while an empty or null folder opens the
                            // URL as given.
                            if(assetFolder == null || "".equals(assetFolder))
                                assetFileName = assetFileUri;
                            else
                                assetFileName = assetFolder + "/" + assetFileUri;

                            // Get the Asset File Descriptor <-- We are on the UI Thread
                            AssetFileDescriptor assetFD = getAssets().openFd(assetFileName);

                            assetInfoTask.execute(assetFD);

                        } catch (IOException e) {

                            e.printStackTrace();

                            // Unable to load asset
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                                handler.post(new TrackInfoLoadFailedRunnable(this, item));
                        }

                    } else {

                        // Use remote track info task
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);

                        // Save the reference to the pending task
                        trackInfoTask = remoteTrackInfoTask;

                        // Show track info
                        remoteTrackInfoTask.execute(new String[]{item.url});
                    }
                }

            } else {

                // Showing the progress dialog with no pending item posts an error instead of
                // starting a task.
                if(handler != null)
                    handler.post(new ShowNullTrackErrorRunnable(this));

                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * False for a null URL or for the URL that last failed, so only a new URL is fetched again.
     */
    private boolean isNewBadHtml(String uri) {

        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called by the fetch listeners when info is ready. The pending task is cleared at once and
     * the dialog work is posted to the UI handler, where the progress dialog is removed, the
     * fields are rebuilt and the info dialog is shown, which runs onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {

        // Done waiting for the task to get the html
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(trackInfoProgressDialogId);

                    String delimiter = System.getProperty("line.separator");

                    // Stream metadata counts only when present and not the shared empty instance.
                    if(metadata != null && metadata != TrackMetadata2.empty()) {

                        // A song title is appended after a blank line, so title "Radio" and song
                        // "Tune" give "Radio", an empty line, then "Tune".
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // The metadata block has one line each for online status, current and
                        // unique listeners, peak, maximum and bitrate, separated by the platform
                        // line separator.
                        StringBuilder builder = new StringBuilder();

                        if(metadata.online != 0)
                            builder.append(getString(R.string.metadata_status_online));
                        else
                            builder.append(getString(R.string.metadata_status_offline));

                        builder.append(delimiter);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(delimiter);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        builder.append(delimiter);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        builder.append(delimiter);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = builder.toString();

                    } else {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These three fields are blanked so their sections are hidden; the description
                    // comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll resets to the top for each newly shown track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(trackInfoDialogId); // Will call onPrepareDialog

                    // The analytics label reports whether this URL is the one recorded as failed.
                    if(isNewBadHtml(item.url))
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row index and its group id selects
     * the action, which onContextItemSelected reads back. Entries are added only for a valid
     * index, and the ringtone, notification, alarm and share entries only when their flags allow
     * them.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {

        if(playlist != null) {

            if (playlist.isValidIndex(itemIndex)) {

                AudioItem track = playlist.getItem(itemIndex);

                if(track != null) {

                    menu.setHeaderTitle(track.title);

                    // Track info needs a track, so it is added only when the row has one.
                    menu.add(trackInfoGroupId, itemIndex, 0, R.string.audio_context_menu_track_info);

                } else {

                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The phone ringtone entry also needs isNonGsmPhone to return true.
                if (canSetRingtone && isNonGsmPhone())
                    menu.add(phoneRingtoneGroupId, itemIndex, 0, R.string.audio_context_menu_ringtone);

                if (canSetNotificationSound)
                    menu.add(notificationRingtoneGroupId, itemIndex, 0, R.string.audio_context_menu_notification_sound);

                if (canSetAlarmSound)
                    menu.add(alarmRingtoneGroupId, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

                if(canShare)
                    menu.add(shareGroupId, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ringtone types (1, 2, 4) are what SetRingtoneService receives; the group ids are context
     * menu groups. Phone and notification share the numbers 1 and 2 in both sets, but alarm is
     * group 3 and type 4, so a group id must be mapped to its type before use.
     */
    static final int phoneRingtoneType = 1;
    static final int notificationRingtoneType = 2;
    static final int alarmRingtoneType = 4;
    static final int playGroupId = 14;
    static final int playMediaGroupId = 15;
    static final int pauseGroupId = 16;
    static final int stopGroupId = 17;
    static final int resetGroupId = 18;
    static final int phoneRingtoneGroupId = 1;
    static final int notificationRingtoneGroupId = 2;
    static final int alarmRingtoneGroupId = 3;
    static final int shareGroupId = 4;
    static final int trackInfoGroupId = 6;
    static final int downloadGroupId = 11;
    static final int cacheGroupId = 12;
    static final int cancelDownloadGroupId = 13;
    static final int removeFromCacheGroupId = 19;
    /**
     * Ids for the managed dialogs passed to showDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    static final int trackInfoDialogId = 2;
    static final int trackInfoProgressDialogId = 3;

    /**
     * A row tap plays that row; a negative index is ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {

        if (itemIndex >= 0) {

            playTrack(itemIndex);

            getEventName();
            getString(R.string.Audio180233_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180233");
        }
    }

    /**
     * Inflates the options menu. Share is forced onto the action bar or removed; refresh is kept
     * only for expandable lists, and a spinner requested before the menu existed is started now
     * that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else
            menu.removeItem(R.id.share);

        if(needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
                startRefreshAnimation();

        } else {

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Repeat choices need a list; shuffle choices leave handled false so the superclass also sees
     * them. Share builds text from the service's prepared track, from the list's current track, or
     * from the station name, in that order. Refresh saves the scroll position and re-expands the
     * list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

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

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;

                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;

                break;

            case R.id.share: {

                String nowPlaying = "";

                // A prepared service supplies the text: "listening to" with its title, unless
                // empty or the no_track message, followed by the item URL when the item allows
                // sharing it.
                if (audioService != null && audioService.isPrepared()) {

                    String trackTitle = audioService.getNowPlayingText();

                    if(trackTitle != null) {

                        if(trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if(trackItem != null && trackItem.shouldShareUrl()) {

                        if(nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += trackItem.url;
                    }

                } else if(playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());

                // With nothing else to say, the share text names the station resolved from
                // folderId.
                if(nowPlaying.length() == 0) {

                    nowPlaying = getString(R.string.listening_to,
                            StationNameResolver.resolve(this, folderId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;

                break;
            }

            case R.id.goto_current_track:

                // The adapter helper scrolls to the service's track only when the service is on
                // this list.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;

            case R.id.stop:

                if(audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;

            case R.id.refresh:

                // The scroll position is saved before expansion so refreshList can return to it.
                savePosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio180233_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180233");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);

                handled = true;

                break;

            default:
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the list's
     * player state and current index. These go to this activity's private preferences, a different
     * file from the mode preferences in getPrefs.
     */
    private void savePosition() {

        // Store visible item to preferences
        if(layoutManager != null) {

            // Get the first completely visible
            int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(completeIndex == -1)
                completeIndex = 0;

            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);

            if(preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if(editor != null) {

                    editor.putInt("listIndex", completeIndex);

                    // Preserve the state of the playback system
                    if(playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * True only when both the service and the list exist and the service's list is the same
     * playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {

        // See if the service list is the same as the activity list
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    // For write settings requests
    static final int permissionRequest = 50;

    /**
     * After the write-settings screen, the ringtone flow continues only if settings may now be
     * written and a request is still pending; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {

            case permissionRequest:

                // For android API >= 23, prompt to change settings
                if(!canWriteSettings()) {

                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;

                    break;
                }

                if(pendingRingtoneType != -1 && pendingItemIndex != -1)
                    setAsRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 settings writes need no runtime grant, so this is true; from 23 on, the system
     * is asked.
     */
    private boolean canWriteSettings() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * True when there is no TelephonyManager or it reports a phone type other than NONE, so it is
     * false only on devices that report no phone radio.
     */
    private boolean isNonGsmPhone() {

        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the pending request, then asks the user to allow settings writes. OK opens this
     * package's write-settings screen with code 50; any other button or a cancel clears the
     * pending state.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {

        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // Open a dialog to inform the user and ask if you want to fix it
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                // Show Android settings panel
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));

                                startActivityForResult(settingsIntent, permissionRequest);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;

                                break;

                            default:

                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second gate of the ringtone flow; ringtoneType here holds a group id (1, 2 or 3). Without
     * the storage permission it asks for it, after a rationale dialog if the system suggests one,
     * using the group id as request code. With it, the group id is mapped to a ringtone type and
     * the sound is set at once.
     */
    private void setAsRingtoneWithPermission(int ringtoneType, int itemIndex) {

        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // Check to see if we are able to perform this action
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // See if we previously asked and user denied, and we should explain
            // why we need perms
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show dialog explaining why we need WRITE_EXTERNAL_STORAGE
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio180233.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // Stop trying to set the ringtone
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;

                                        break;

                                    default:

                                        // Stop trying to set the ringtone
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {

                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {

                // Request the permission.
                ActivityCompat.requestPermissions(Audio180233.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {

            // We already have permission to write files, set the ringtone
            switch(ringtoneType) {

                case phoneRingtoneGroupId:

                    setAsRingtone(itemIndex, phoneRingtoneType);
                    break;

                case notificationRingtoneGroupId:

                    setAsRingtone(itemIndex, notificationRingtoneType);
                    break;

                case alarmRingtoneGroupId:

                    setAsRingtone(itemIndex, alarmRingtoneType);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a list, a valid index and a non-live track. A phone ringtone
     * also needs isNonGsmPhone to return true. It then starts SetRingtoneService with the track,
     * the list's folder and the type, and each failure shows its own toast.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {

        // Check media state to make sure it is readable
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem track = null;

                if (playlist.isValidIndex(itemIndex))
                    track = playlist.getItem(itemIndex);

                if (track != null) {

                    // A live stream has no file to use as a sound, so it is refused.
                    if(track.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else if(!isNonGsmPhone() && ringtoneType == phoneRingtoneType) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        // Create an intent to start the service
                        Intent ringtoneIntent = new Intent(Audio180233.this, SetRingtoneService.class);

                        // Add data points to pull info from
                        ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // Start the service
                        startService(ringtoneIntent);
                    }

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; any other value, group id 3 included,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String typeName = null;

        switch(ringtoneType) {

            case phoneRingtoneType:

                typeName = getString(R.string.ringtone);
                break;

            case notificationRingtoneType:

                typeName = getString(R.string.notification_sound);
                break;

            case alarmRingtoneType:

                typeName = getString(R.string.alarm_sound);
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Sets the list's index, then plays the track the adapter holds at that index. This requires
     * an adapter row and a known service; without a service only the index changes. If the service
     * is not bound yet, the play intent is also used to bind it, and the connection callback
     * finishes the UI update.
     */
    private void playTrack(int itemIndex) {

        if(playlist != null)
            playlist.setCurrentIndex(itemIndex);

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem track = null;

        if(listAdapter != null)
            track = listAdapter.getItem(itemIndex);

        if(track != null) {

            if (audioService != null) {

                // Set the playlist to use
                audioService.setPlaylist(playlist);

                audioService.playerType = 0;
                // Resume is turned off so the service starts the chosen track instead of resuming
                // an earlier one.
                audioService.setShouldResume(false);

                // Now start playing
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", itemIndex);

                // Start the media service and let the player take over
                startService(intent);

                // Reset status text to track title that is about to start
                trackTitleView = null;

                if (!serviceBound) {

                    serviceBinding = true;

                    // Bind to the service
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

                } else
                    updateSeekBar();
            }
        }
    }

    /**
     * Removes the spinner action view and drops any deferred request.
     */
    private void stopRefreshAnimation() {

        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }

    /**
     * With the menu item present the spinner is shown now; otherwise the request is deferred to
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if(refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;

        } else
            startProgressWhenReady = true;
    }


    /**
     * Seeds the manager with an empty built list that carries the key, modes and class name, then
     * sends the resource array ids so the manager fills and saves it. The result comes back as
     * PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, both of which stop the spinner.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio180233_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180233/playlist_555936_531164_180233";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Save in manager before it expands
        Audio180233_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180233_track_files);
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180233_track_titles);
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180233_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180233_track_types);

        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180233_playlist.json");
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }



    /**
     * Asks the manager to read the saved file if no older than the given age; PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED reports the outcome.
     */
    private void startPlaylistLoad(long maxAgeInMilliseconds) {

        Intent loadIntent = new Intent("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.action.LOAD", null, this, Audio180233_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180233_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(loadIntent);
    }

    /**
     * Puts the current list into the adapter, creating the adapter the first time, and scrolls to
     * the row saved by savePosition. A pending refresh plays track 0 only when the service is
     * stopped, or paused on a different list.
     */
    private void refreshList() {

        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180233));
        else {

            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);

        if(preferences != null) {

            // With no saved value the list scrolls to row 0.
            int listIndex = preferences.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if(pendingPlaylistRefresh && playlist != null && audioService != null) {

            // Load the playlist if:
            // The service is stopped
            // The service is paused and playing a different playlist
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);

            // The pending flag is cleared even when playback is not started, so it acts only once.
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Looks up the seek bar again on every call and disables it unless the service is on this
     * list. For a prepared track it sets the range, the title if not shown, the current and total
     * times, and restarts polling while playing. The change listener is reinstalled each call, and
     * the buttons are updated last.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar == null)
            return;

        if(audioService == null || !isPlayingThisPlaylist()) {

            // Not playing this playlist, disable seek bar
            seekBar.setEnabled(false);

            return;
        }

        seekBar.setEnabled(true); // Allow touch response on seek bar

        // Before the service is prepared there is no duration, so only the progress is reset.
        if(audioService.isPrepared()) {

            seekBar.setMax(audioService.getDuration());

            // Show current item
            if(trackTitleView == null)
                setStatusText(audioService.getNowPlayingText());

            int currentPosition = audioService.getPosition();

            if (currentPosition != -1) {

                seekBar.setProgress(currentPosition);

                setCurrentTime(TimeFormatter.format(currentPosition));

            } else {

                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalDuration = audioService.getDuration();

            if (totalDuration != -1) {

                setTotalTime(TimeFormatter.format(totalDuration));

            } else {

                setTotalTime("0:00");
            }

            // Polling restarts here after reconnects and Playing broadcasts.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);

        } else
            seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only touches by the user seek; changes made from code arrive with fromUser false
                // and are ignored.
                if (fromUser && audioService != null) {

                    // Tell the service to play from this position - if the requested
                    // playlist is what the service is currently playing
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updateControlButtons(audioService.isPlaying());
    }

    /**
     * Shows pause while playing and play otherwise; playing needs both the caller's hint and the
     * service being on this list, so the two buttons are never visible together.
     */
    private void updateControlButtons(boolean couldBePlaying) {

        boolean playing = couldBePlaying && isPlayingThisPlaylist();

        // Update the control button visibility depending on control state
        View playButtonView = null;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        playButtonView = playButton;

        if (playButtonView != null) {

            if (playing)
                playButtonView.setVisibility(View.GONE);
            else
                playButtonView.setVisibility(View.VISIBLE);
        }

        View pauseButtonView = null;

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        pauseButtonView = pauseButton;

        if (pauseButtonView != null) {

            if (playing)
                pauseButtonView.setVisibility(View.VISIBLE);
            else
                pauseButtonView.setVisibility(View.GONE);
        }
    }


    /**
     * Stores the text even when the view is missing, so it can be saved in the bundle and shown
     * later.
     */
    private void setStatusText(String text) {

        statusText = text;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if(trackTitleView != null)
            trackTitleView.setText(text);
    }


    /**
     * Hands the current list to the manager through its static slot and asks it to write the JSON
     * file; PLAYLIST_SAVED reports completion.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.action.SAVE", null, this, Audio180233_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180233_playlist.json");

        Audio180233_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Runs the action picked from a row menu. The group id chooses the action and the item id is
     * the row index. Sound actions first need settings writes, then storage permission; cache
     * actions call the bound cache service, or send an intent to it when it is not bound. Handled
     * groups return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;

        // The menu item id is the playlist row index, set in onCreateItemContextMenu, not a resource
        // id.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {

            switch (item.getGroupId()) {

                case phoneRingtoneGroupId:

                    if (canSetRingtone) {

                        // Without settings write access, the user is sent to the system screen
                        // first and the storage permission step follows in onActivityResult.
                        if(canWriteSettings())
                            setAsRingtoneWithPermission(phoneRingtoneGroupId, itemIndex);
                        else
                            requestWriteSettingsPermission(phoneRingtoneGroupId, itemIndex);
                    }

                    break;

                case notificationRingtoneGroupId:

                    if (canSetNotificationSound) {

                        if(canWriteSettings())
                            setAsRingtoneWithPermission(notificationRingtoneGroupId, itemIndex);
                        else
                            requestWriteSettingsPermission(notificationRingtoneGroupId, itemIndex);
                    }

                    break;

                case alarmRingtoneGroupId:

                    if (canSetAlarmSound) {

                        if(canWriteSettings())
                            setAsRingtoneWithPermission(alarmRingtoneGroupId, itemIndex);
                        else
                            requestWriteSettingsPermission(alarmRingtoneGroupId, itemIndex);
                    }

                    break;

                case shareGroupId:

                    if (canShare) {

                        String nowPlaying;
                        Intent shareIntent = null;

                        if (playlist != null) {

                            // Sharing a row uses that row's track even when another track is
                            // playing.
                            AudioItem track = playlist.getItem(itemIndex);

                            if (track != null) {

                                nowPlaying = buildNowPlayingText(track);

                                if (nowPlaying.length() == 0) {

                                    nowPlaying = getString(R.string.listening_to,
                                            StationNameResolver.resolve(this, folderId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                            } else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;

                case trackInfoGroupId:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {

                            audioItem.type.isLiveStream();

                            // The progress dialog's prepare step starts the task
                            pendingTrackItem = audioItem;
                            showDialog(trackInfoProgressDialogId);
                        }
                    }

                    break;

                case downloadGroupId:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Bound service downloads with the third argument true, while the
                            // intent fallback sets autoplay; cacheGroupId below uses false in both
                            // paths.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {

                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio180233_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180233");
                        }
                    }

                    break;

                case cacheGroupId:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if(cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                                // This break leaves the switch, so the intent fallback below runs
                                // only without a bound service.
                                break;
                            }

                            Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }

                    break;

                case cancelDownloadGroupId:

                    if (playlist != null && cacheService != null) {

                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.url);
                    }

                    break;

                case playGroupId:

                    playTrack(itemIndex);

                    getEventName();
                    getString(R.string.Audio180233_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180233");
                    break;

                case playMediaGroupId:

                    playTrack(itemIndex);

                    getEventName();
                    getString(R.string.Audio180233_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180233");
                    break;

                case pauseGroupId:

                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {

                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }

                    break;

                case stopGroupId:

                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {

                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }

                    break;

                case resetGroupId:

                    if (audioService != null && playlist != null) {

                        boolean changed = false;

                        // For the playing track the service seeks to 0 as well; for any other row
                        // only the stored progress is cleared, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {

                            audioService.playerType = 0;
                            audioService.setShouldResume(false);

                            audioService.seekTo(0);

                            if(cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);

                            changed = true;

                        } else if(cacheService != null) {

                            cacheService.setProgress(playlist.getUri(itemIndex), 0);

                            changed = true;
                        }

                        if(changed) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                case removeFromCacheGroupId:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {

                            if(cacheService != null) {

                                // Force the cache service to delete this file
                                cacheService.deleteItem(audioItem.url);
                                // As above, the break skips the delete intent when the service is
                                // bound.
                                break;
                            }

                            Intent removeIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);

                            startService(removeIntent);
                        }
                    }

                    break;

                default:

                    return super.onContextItemSelected(item);
            }

            handled = true;

        } else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Builds "title (album, artist, year)" with only the present parts and a trailing URL when the
     * item allows sharing it, then wraps it in the listening_to string. Example: title "Song",
     * album "A", no artist, year "1999" gives "Song (A, 1999)". A track with no title uses its URL
     * instead.
     */
    private String buildNowPlayingText(AudioItem track) {

        String nowPlaying = "";

        if(track != null) {

            String title = track.title;

            if(title != null && title.length() > 0) {

                nowPlaying = title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear) {

                    nowPlaying += " (";

                    if(hasAlbum) {

                        nowPlaying += album;

                        if(hasArtist)
                            nowPlaying += ", " + artist;

                        if(hasYear)
                            nowPlaying += ", " + year;

                    } else if(hasArtist) {

                        nowPlaying += artist;

                        if(hasYear)
                            nowPlaying += ", " + year;

                    } else if(hasYear)
                        nowPlaying += year;

                    nowPlaying += ")";
                }

                if(track.shouldShareUrl()) {

                    if(nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += track.url;
                }

            } else {

                String uri = track.url;

                if(uri != null && uri.length() > 0)
                    nowPlaying = track.url;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    private void setTotalTime(String total_time) {

        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(total_time);
    }

    private void setCurrentTime(String current_time) {

        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(current_time);
    }

    /**
     * The same handler gets both buttons, so callers switch on the button constant.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Sets the repeat mode on the service whenever it is known, even if it plays another list, and
     * on this list, then redraws the indicator, saves the mode name to the mode preferences and
     * shows the toast if text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        // If there is a service playing the same
        // playlist, we need to notify looping
        if(audioService != null)
            audioService.setRepeatMode(mode);

        // Set mode
        if(playlist != null)
            playlist.repeatMode = mode;

        // Update the indicator
        updateRepeatIndicator(mode);

        // Save the repeat mode to preferences
        SharedPreferences play = getPrefs();

        if (play != null) {

            SharedPreferences.Editor editor = play.edit();

            if (editor != null) {

                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the shuffle mode on this list and shuffles it when turning shuffle on. The service's
     * list gets the same mode and is shuffled only if its order differs from this list's or there
     * is no activity list, so one shared instance is not shuffled twice. The mode is then saved
     * and the indicator redrawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        // Set mode info on playlists
        if(playlist != null) {

            playlist.shuffleMode = mode;

            // Shuffle as needed
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if(servicePlaylist != null) {

            // Change the service's playlist to match
            servicePlaylist.shuffleMode = mode;

            // Only shuffle if the tracks differ
            if(mode == Playlist.ShuffleMode.SHUFFLE) {

                if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // Save the shuffle mode to preferences
        SharedPreferences play = getPrefs();

        if(play != null) {

            SharedPreferences.Editor editor = play.edit();

            if(editor != null) {

                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {

        if(message != null && message.length() > 0) {

            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The saved preference wins and defaults to OFF when unset; an unknown stored name throws in
     * valueOf. The list's, then the service's mode apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences play = getPrefs();

        if(play != null)
            mode = Playlist.RepeatMode.valueOf(play.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        // See if we still need it
        if(mode == null) {

            // First get list mode
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null) {

                // See if there is a service with a playlist
                mode = audioService.getRepeatMode();

            } else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences play = getPrefs();

        if(play != null)
            mode = Playlist.ShuffleMode.valueOf(play.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        // See if we still need it
        if(mode == null) {

            // First get list mode
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null) {

                // See if there is a service with a playlist
                mode = audioService.getShuffleMode();

            } else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * OFF shows the plain icon in the inactive color; ONE_TRACK shows the single-track icon in the
     * active color; ALL_TRACKS shows the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            // Set current repeat icon
            switch(mode) {

                case OFF:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The last color filter set replaces the earlier one, so the icon ends up in
                    // activeColor.
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive color; SHUFFLE only
     * retints the current drawable in the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleIndicator != null) {

            // Set current shuffle icon
            switch(mode) {

                case SEQUENTIAL:

                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; any code that opens the same
     * name reads the same values.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
    }

    private static final String PREFERENCES_PREFIX = "com.mivorio.dev531164.app555936.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
}
