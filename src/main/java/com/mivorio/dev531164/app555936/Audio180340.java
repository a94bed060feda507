/*
 * Lists one playlist in a RecyclerView and controls its playback through a bound AudioService,
 * while a bound AudioCacheService tracks which rows are cached, downloading or playing. The
 * playlist either comes straight from resource arrays in onCreate or is loaded or expanded by the
 * Audio180340_PlaylistManager service. PlaylistManagerReceiver turns each manager result into a
 * new playlist field, hands it to the service through syncServicePlaylist and refreshes the list.
 * onStart binds both services and registers three receivers, and onStop undoes all of it, so
 * service calls are guarded by null checks. Buttons and menus send action intents to the audio
 * service, whose broadcasts drive the title, seek bar and play or pause buttons, while shuffle and
 * repeat modes live in shared preferences.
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

import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen that lists one playlist and drives AudioService for it. The service can hold another
 * screen's playlist, so most UI updates first check isPlaylistActive(). That check holds only
 * while this screen's playlist and the service's are the same playlist (isSamePlaylist).
 */
public class Audio180340 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * One AdHelper shared by every instance of the screen; shouldShowAds asks it with the key
     * "none" whether banners are enabled.
     */
    private static MivorioActivity.AdHelper checker = new MivorioActivity.AdHelper();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate. The Stopped and now-playing handlers compare it with
     * the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Passed to StationNameResolver.resolve to build the share text when no track text can be
     * built, both in the share options item and in the share context action.
     */
    int stationId = -1;
    /**
     * Sound type of a set-as-sound request that is waiting on a permission: 1 ringtone, 2
     * notification, 3 alarm, -1 none. The same number is used as the runtime permission request
     * code, so onRequestPermissionsResult can map the result back to the RingtoneManager type.
     */
    private int pendingSoundType = -1;
    /**
     * Row index that goes with pendingSoundType. Both are set together, and both go back to -1
     * together whenever a request finishes, is refused or is cancelled.
     */
    private int pendingItemIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays set after
     * onServiceDisconnected and after onStop unbinds, so serviceBound, not a null check, tells
     * whether the binding is live.
     */
    private AudioService audioService;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for controls and indicators in their on state. The starting constant is replaced by
     * applyThemeColors, which onCreate calls with -1 so that the theme decides.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from activeColor through ThemeUtils.getInactiveColor when the toolbar theme attribute
     * resolves, and otherwise makes it equal to activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Background of the music controls bar. It is set only when the two-argument applyThemeColors
     * receives a color other than -1.
     */
    private int controlsColor;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect. onStop
     * calls unbindService only when this is true.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService, so that onStart and playTrack do not bind a second time while a
     * bind is still pending. onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * Bound cache service, used by the context menu actions and by CacheSyncTask. When it is null,
     * download and delete fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Set true on connect and false on disconnect. onStop unbinds the cache connection without
     * checking it.
     */
    private boolean cacheBound;

    /*
        Settings
     */

    private boolean ringtoneAllowed = false;
    /**
     * These flags gate the context menu. The ringtone, notification, alarm and share entries are
     * added only when their flag is true, and onContextItemSelected checks the same flag again
     * before acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an
     * always-visible action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Next visibility applied by the blinker. It is flipped on each run, so the current time
     * alternates between visible and invisible while paused.
     */
    private boolean blinkOn = false;
    /**
     * Each receiver field is non-null only while that receiver is registered. onStart registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so a
     * second onStart does not register it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity, so posted work runs on the thread that created the screen.
     * showTrackInfo and the asset failure path post their dialog work through it from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Reconcile task started on each cache connect. onStop cancels it so it does not outlive the
     * bindings it reads.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved only while the dialog shows and
     * reset to 0 each time new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * Texts for the five sections of dialog 2. An empty or null value hides that section in
     * onPrepareDialog. All of them are saved and restored across recreation with the other dialog
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showDialog(3), and
     * onPrepareDialog(3) starts the fetch from it. It is saved as a parcelable so that onCreate
     * can tell a fetch was in progress.
     */
    AudioItem pendingTrack;
    /**
     * Fetch task in flight. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as a result arrives.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last live item whose info request failed with code -1 or -3. That URL is not
     * fetched again and shows with empty metadata. It is saved as "LastBad7Html", and volatile
     * makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expanding by the playlist manager. It decides
     * whether onCreate loads through the manager, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of the service connection or a list refresh first sees both a playlist
     * and the service plays row 0 and clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null when the menu is not built yet or has no
     * refresh action, and the indicator methods check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a start of the refresh indicator requested before the menu existed, so that
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean pendingRefreshStart;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is meant to be visible; its OK button and its cancel listener clear
     * it. onCreate uses it to load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * Playlist on screen. After a service connection it may be the very object the service holds,
     * so changes made here, such as the current index or the shuffle order, can reach the service
     * directly.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheRequest;
    /**
     * Views found lazily with findViewById. onStop nulls trackTitleView and seekBar so that they
     * are looked up again against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Adopts the bound AudioService and reconciles the two playlists. The service takes this
     * screen's list when it has none, and this screen takes the service's instance when both
     * describe the same playlist. A service holding another screen's playlist is left untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, which is cast directly; this requires
            // the service to hand back a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // updateSeekBar reads audioService, so it must run after the field is set. It enables
            // the bar only when the playlists match.
            updateSeekBar();
            // A service that was already paused before binding gets the blinking time right away,
            // just as the Paused broadcast would give it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing else is loaded, so this list
                // is handed over with player type 0 and no resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else {
                    // Taking the service's instance keeps the current index and player state seen
                    // here equal to the service's. The adapter is pointed at it so the rows show
                    // the service's state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay runs once, after the playlist has been reconciled, so that playTrack
                // hands the right list to the service.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators follow the stored preferences, not the service, because
            // getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService still references the old service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // queueSave is handed the cache data file name on every connect.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio180340_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio180340.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Blinks the current time while paused by toggling its visibility each time the repeating task
     * runs. It is started on Paused and stopped on Preparing, Playing, Stopped and in onStop. Each
     * of those stops sets the view back to visible, because the last toggle may have hidden it.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily, so before the first time update there is nothing to
            // blink.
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

    /**
     * Builds the "listening to" text used for sharing. With a title, any artist, album and year
     * that are present are joined in that order inside parentheses. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". Without a title the URL alone is
     * used, and a null item yields the template around an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String track;
        if (item != null) {
            track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of the three parts is non-empty.
                // ", " goes between parts, never before the first one.
                if (hasArtist || hasAlbum || hasYear) {
                    track = track + " (";
                    if (hasArtist) {
                        track = track + artist;
                        if (hasAlbum) {
                            track = track + ", " + album;
                        }
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasAlbum) {
                        track = track + album;
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasYear) {
                        track = track + year;
                    }

                    track = track + ")";
                }

                // Items that allow sharing their URL get it appended after a space, for example
                // "Song (A)" followed by a space and the URL.
                if (item.shouldShareUrl()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    track = item.url;
                } else {
                    track = "";
                }
            }
        } else {
            track = "";
        }

        String status = getString(R.string.listening_to, track);
        return status;
    }

    /**
     * Asks the manager service to read the saved playlist file, accepting it only if it is younger
     * than maxAge milliseconds. The answer comes back to PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and not loaded leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loader = new Intent("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.action.LOAD", null, this, Audio180340_PlaylistManager.class);
        loader.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180340_playlist.json");
        loader.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loader);
    }

    /**
     * Fills the info dialog fields for a live item. With metadata, the stream's song title goes
     * two line separators below the item title. The trackInfoShoutcast text then lists online
     * state, current and unique listeners, peak, maximum and bitrate, one per line. Null metadata,
     * or the object returned by TrackMetadata2.empty() compared by reference, leaves only the item
     * title and blanks the stream section.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {

        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero online value counts as online.
            String onlineStr = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = onlineStr + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so for live items their sections stay
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows info dialog 2 for an item once its fetch has ended. The task and pending item are
     * cleared at once, but the dialog work is posted to the handler because the callers are fetch
     * listeners. Removing dialog 3 first closes the progress dialog and discards it, so the next
     * showDialog(3) builds it again.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the URL was already marked bad by an
                    // earlier failed request.
                    if (isNotLastBadHtml(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // Hands the given playlist to the service, keeping the service's current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both a service and a new playlist are needed; if either is null, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // Both callers assign the field before calling, so this compares the service's
                // list with newPlaylist itself. When they are equal, the current index is not
                // searched again and only the player state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing another screen's playlist keeps it, and returning here
                    // also skips setPlaylist below.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the track the service
                    // actually holds. Otherwise the current track is looked up in the new list,
                    // first as an item and then by URL. For example, a current item found at row 5
                    // gives index 5, and a track missing from the new list gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the lists are equal, so that rows render as
                // playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist at all, the new list is set without any index or state
            // changes.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * False for a null URL and for the URL recorded as bad; true otherwise.
     */
    private boolean isNotLastBadHtml(String html) {
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Needs a bound cache service and a non-empty URL; the cached path is then checked on the file
     * system. CacheSyncTask calls this from its background method.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Second step of setting a sound: records the request, then runs it once storage write
     * permission is held. Without the permission it shows the rationale dialog when the system
     * asks for one, or requests the permission directly. The request code is the sound type, so
     * onRequestPermissionsResult picks up from there with the stored index.
     */
    private void checkStoragePermission(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        // With the permission already held, the request runs immediately and the pending fields
        // are cleared here, since no callback will clear them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType is read here, not the soundType parameter,
                                // because the click comes later. It still holds the same value
                                // unless another request has replaced it.
                                ActivityCompat.requestPermissions(Audio180340.this,
                                        new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            // Cancel, any other button and a dismissal all drop the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);

            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value does
            // nothing and is simply cleared.
            switch (soundType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * On API levels that require it, changing ringtones needs the write-settings grant, which only
     * the system settings screen can give. After confirmation, that screen is opened for this
     * package with request code 50. onActivityResult then continues with checkStoragePermission if
     * the grant was made.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Builds a two-button confirm dialog. One listener serves both buttons and tells them apart by
     * the button constant. Dismissing with back or a tap outside goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the caller reports playing and
     * this screen's playlist is the one in the service, so playback that belongs to another screen
     * leaves play visible here.
     */
    private void updatePlayControls(boolean playing) {
        if (playing) {
            playing = isPlaylistActive();
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity's own getPreferences file, which holds the list position and current track.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist object reaches the manager through its static setCurrentPlaylist before the
     * SAVE intent is sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.action.SAVE", null, this, Audio180340_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180340_playlist.json");
        Audio180340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is recorded first, so the text survives recreation even if the title view was not
     * found.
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
     * Reads the stored repeat mode, defaulting to OFF when none is stored; an unknown stored name
     * makes valueOf throw. The fallbacks to the playlist, then the service, then OFF run only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. Preferences
     * win over both the playlist and the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Puts the bar and the current time back to the start, as after a stop.
     */
    private void updateSeekBarTimeReset() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so that
     * refreshTrackList can scroll back to it. The playlist's player state and current index are
     * stored with it when a playlist exists. commit writes synchronously, which matters because
     * onPause calls this.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * False while either side is missing. Otherwise the service's playlist must be the same
     * playlist as this one, judged by isSamePlaylist rather than by identity.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Plays a row. The playlist's current index is set, the service receives this playlist, and a
     * play intent carries the index. The item is taken from the adapter only to check that the row
     * exists; with no item or no service, nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setShouldResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the cached title view makes updateSeekBar fetch the new now-playing
                // text, since it sets the title only while this is null.
                trackTitleView = null;
                // When not yet bound, the play intent also serves as the bind intent, and the
                // connection callback updates the bar instead.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * SHUFFLE only retints the current image with the active color. The other modes reset it to
     * the shuffle icon tinted inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon tinted active, and ALL_TRACKS uses the plain
     * repeat icon tinted active. OFF and any other value use the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text on screen instead of
     * queuing another toast. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, shuffling each when
     * switching on. It then updates the indicator, stores the mode and shows the toast. The
     * service's list is not shuffled again when its order already matches this screen's.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With no local playlist there is nothing to match, so the service's list is shuffled
            // on its own.
            if (mode == ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the local playlist field. It
     * is then stored under REPEAT_MODE so that getRepeatMode returns it on the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    /**
     * A missing telephony manager counts as having a phone; only an explicit PHONE_TYPE_NONE, as
     * on a device without telephony, blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Third step of setting a sound, run once permissions are in place. The checks go in order:
     * external storage mounted, a playlist, a valid row, not a live stream, and a phone when the
     * type is ringtone; each failure shows a long toast. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        String toastMessage;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    toastMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                toastMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            toastMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws.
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

    /**
     * Returns "audio_event", built from the screen type in lower case.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist carrying the key, modes and class name is stored with setCurrentPlaylist. The
     * intent gives the four array ids and asks the manager to save once expansion is done. The
     * refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent loader = new Intent("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180340_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = "Audio180340/playlist_555936_531164_180340";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio180340_PlaylistManager.setCurrentPlaylist(builder.build());
        loader.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180340_track_files);
        loader.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180340_track_titles);
        loader.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180340_track_descriptions);
        loader.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180340_track_types);
        loader.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180340_playlist.json");
        loader.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loader);

        startRefreshIndicator();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and afterwards only
     * re-pointed, so the RecyclerView keeps one adapter instance. The list then scrolls to the
     * saved listIndex, or to 0 when none is stored.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180340));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) trackList.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending autoplay starts row 0 only when the service is stopped, or paused on a
            // different playlist; a paused track of this playlist is left for the user to resume.
            // The flag is cleared either way.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Syncs the seek bar with the service. The bar is enabled only while this screen's playlist is
     * active. Once the service is prepared, the bar's maximum becomes the duration and both times
     * are filled in, with -1 shown as "0:00". While playing, progressUpdater is posted to refresh
     * it every second.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and then the bar and text go
                    // to zero instead.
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

                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist is active; the time text follows the thumb even when no seek is
                // sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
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
                // The play and pause buttons follow the service's state here too, since this
                // method runs after binding and on each start.
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Repeats once a second while the service plays. Each run reads the position, updates the bar
     * and text, and posts itself again. When playback is not running it is not posted again, so
     * the loop stops until updateSeekBar starts it.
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
     * The menu is built after onCreate, so a start requested before the refresh item exists is
     * remembered and onCreateOptionsMenu replays it. Setting the action view replaces the icon
     * with the progress layout.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pendingRefreshStart = false;
        } else {
            pendingRefreshStart = true;
        }
    }

    /**
     * Removing the action view restores the plain refresh icon, and any pending start is dropped
     * as well.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        pendingRefreshStart = false;
    }

    /**
     * Works out the active and inactive tints and applies them to the controls. -1 means take the
     * text color of the toolbar theme; if the theme attribute does not resolve, activeColor keeps
     * its previous value. Text and transport buttons use the active tint, while shuffle and repeat
     * start inactive until their update methods retint them.
     */
    private void applyThemeColors(int originalTextColor) {
        if (originalTextColor == -1) {
            int colorAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorAttr));
            }
        } else {
            activeColor = originalTextColor;
        }

        inactiveColor = activeColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Handles the audio service's broadcasts and ignores all of them unless this screen's playlist
     * is the one in the service. State changes drive the title, buttons, blinker and seek bar.
     * Position, now-playing text and error broadcasts update the bar or the title, and registered
     * actions without a branch here have no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

                    // Preparing shows the new title, the pause button and a zeroed time. Blinking
                    // stops and the time is made visible again in case the last toggle hid it.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            updateSeekBarTimeReset();
                            updatePlayControls(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing runs updateSeekBar, which also restarts the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows show per-track playback state, so every state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track text. A non-empty text that arrives while
                    // the service is stopped is blanked unless the title shows no-track, so a
                    // stale title does not come back after a stop.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists replace the field, get the
     * stored modes, are handed to the service and are shown. Not loaded triggers an expansion, and
     * an ERROR_EXPANDING status stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service's playlist was this screen's is decided before the field is
                // replaced, and a service with no playlist counts as the same. It can only be true
                // when audioService is non-null, which the setPlaylist call further down relies
                // on.
                boolean sameService = false;
                if (audioService != null) {
                    sameService = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist filePlaylist = Audio180340_PlaylistManager.getCurrentPlaylist();

                if (filePlaylist != null) {
                    // Modes from preferences override whatever the loaded file held, so the user's
                    // choices survive reloads.
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager after it has been
                    // shown.
                    savePlaylist();

                    // When the service held this screen's list, or none at all, it gets the new
                    // object directly, even if syncServicePlaylist returned early.
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // A paused track of this playlist starts the blinker, as the Paused broadcast
                    // would.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sameService = false;
                if (audioService != null) {
                    sameService = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio180340_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same hand-off as for a loaded playlist. No save is requested here because
                    // the expand intent already asked the manager to save.
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The indicator stops whether or not a playlist was returned.
                stopRefreshIndicator();
            } else if ("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // Only an ERROR_EXPANDING status is acted on; stopping the refresh indicator
                    // keeps it from spinning on after a failed expansion.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings cache entries in line with storage and the player. activity must be set before
     * execute, because doInBackground reads its fields off the main thread. Cancellation is
     * checked between items.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Screen whose playlist, services and views are read; it is set before execute.
         */
        Audio180340 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // Set whenever an entry's cached flag or status changes, so onPostExecute redraws the
            // list only when needed.
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage state is read once per run and applies to every item.
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise a placeholder from AudioItem.empty() stands in for it.
                    boolean sameService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = sameService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentItem = item.isSameTrack(serviceItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cItem = activity.cacheService.getItem(url);
                                if (cItem.cached) {
                                    // A cached flag is kept only while storage is readable and the file
                                    // exists. Unreadable storage therefore clears the flag on every
                                    // cached item.
                                    boolean cacheAllowed = storageReadable && activity.isCachedFileAvailable(url);

                                    if (! cacheAllowed) {
                                        activity.cacheService.setCached(url, false);
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState state = cItem.state;
                                // Queued items are downloaded only when storage is writable and only for
                                // downloadable, non-live sources.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else {
                                    // A row marked playing or streaming that is not the service's
                                    // current track of this playlist is set to STOPPED, which
                                    // clears states left over from earlier playback.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!sameService || !currentItem) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track gets its live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            // This runs whether or not the cache already had an entry for the URL.
                            if (sameService && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flags can be checked, and play
                    // statuses are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cItem = activity.cacheService.getItem(url);
                                if (cItem.cached) {
                                    boolean cacheAllowed = storageReadable && activity.isCachedFileAvailable(url);

                                    if (!cacheAllowed) {
                                        activity.cacheService.setCached(url, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground decides whether the list is redrawn; a cancelled
            // task leaves the list alone.
            boolean modified = ((Boolean)result).booleanValue();
            if (!isCancelled() && modified) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public String[] getActivityClasses() {
        // The class names come from the shared activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio180340_activity_title);
    }

    @Override
    protected void applyThemeColors(int color, int modifiedColor) {
        // A color other than -1 becomes the controls bar background. modifiedColor goes to the
        // one-argument applyThemeColors, where -1 means use the theme.
        if (color != -1) {
            controlsColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(modifiedColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen opened with code 50. With the grant and a complete
        // pending request, the flow continues with the storage permission; without the grant, the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    checkStoragePermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180340_activity_title);

        // The controls layout is inflated into the stub, and NO_ID lets the inflated root keep its
        // own id. A stub that inflates nothing is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All six control buttons send their clicks to onClick, which switches on the view id.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout manager is kept in a field because savePlaybackPosition, refreshTrackList and
        // the go-to-current-track action use it.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // True when a track-info fetch was in progress when state was saved. Together with
        // showingTrackInfo, it makes the playlist load ignore the file's age.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingInfo = true;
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

            pendingRefreshStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay is switched off on every creation, before any service connection can act on it.
        pendingAutoPlay = false;
        

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built at once from the resource arrays. When the manager is busy, its
        // result broadcast arrives once onStart registers the receiver. In that case only the
        // refresh flags are set, and the indicator starts if an expansion is running.
        if (! Audio180340_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180340_track_types, R.array.Audio180340_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when the info dialog was involved and otherwise one day:
                // 24*60*60*1000 = 86,400,000 milliseconds.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 24*60*60*1000);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.key = "Audio180340/playlist_555936_531164_180340";
                builder = builder.withTracks(this,
                        R.array.Audio180340_track_files,
                        R.array.Audio180340_track_titles,
                        R.array.Audio180340_track_descriptions,
                        R.array.Audio180340_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // After a recreation these flags were restored from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180340_track_types, R.array.Audio180340_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio180340_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        /*
            Get the current display rotation for later comparison in
            case the device is rotated.
         */
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, and in that case displayRotation stays -1.
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown while info
        // is fetched; other ids go to the superclass. Both ways of closing dialog 2 clear
        // showingTrackInfo, so it is not saved as showing.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so a later request builds a fresh one. The listener does nothing when no
                        // task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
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
    protected boolean shouldShowAds() {
        // Ads are shown when the shared AdHelper reports them enabled for the key "none".
        return checker.isEnabled(this, "none");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id of each entry encodes the action and the item id encodes the row index;
        // onContextItemSelected reads both back. The info entry needs an item, the sound entries
        // depend on their allow flags, and ringtone also needs a phone.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, which point at no row, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getString(R.string.Audio180340_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180340");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String toastMessage;

        // The item id carries the row index. -1 means no row and goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                // Sound groups 1 to 3 check the write-settings grant first and then the storage
                // permission. Each step can detour through a dialog and resume from
                // onActivityResult or onRequestPermissionsResult with the stored request.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Share sends the chosen row's text as plain text with ACTION_SEND, not the
                // playing track's text. It falls back to the station name only when the built text
                // is empty.
                case 4:
                    intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNameResolver.resolve(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                toastMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            toastMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                // Info stores the item as pending and shows the progress dialog; onPrepareDialog
                // for id 3 then starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, with autoplay on for 11
                // and off for 12. With the cache service bound the call is direct; otherwise a
                // DOWNLOAD intent starts the service with the URL and the autoplay flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getString(R.string.Audio180340_activity_title);
                                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180340");
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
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
                // Cancelling a download needs the bound cache service; without it, the action does
                // nothing.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio180340_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180340");
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio180340_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180340");
                    break;
                // Pause and stop act only when the row is the current track of this screen's
                // playlist in the service, so they cannot pause or stop another screen's playback.
                case 16:
                    if (audioService != null) {
                        boolean playlistActive = false;
                        if (playlist != null) {
                            playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        }
                        if (playlistActive && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean playlistActive = false;
                        if (playlist != null) {
                            playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        }
                        if (playlistActive && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restarts a row from the beginning. For the playing row of the active playlist,
                // the service seeks to 0 and the cached progress is zeroed. For other rows only
                // the cached progress is zeroed, which needs the cache service. The list is
                // redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistActive && playlist.isCurrentIndex(index)) {
                            modified = true;
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                modified = true;
                            }
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service, or is sent as a DELETE intent when the
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share shows as an always-visible action with its icon, or is removed when hidden.
        // Refresh is kept only when the playlist can be refreshed. A start requested before the
        // menu existed is applied now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (pendingRefreshStart) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its callback from showing a dialog on a destroyed screen.
        // Nulling audioService makes later callbacks skip service work.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Repeat entries need a playlist. Shuffle entries do not set handled, so they also reach
        // the superclass. Refresh saves the list position first and then rebuilds the playlist.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio180340_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180340");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Share prefers the service's now-playing text once it has prepared a track,
                // skipping the no-track text, and appends the current item's URL when that may be
                // shared. Without a prepared service, the playlist's current item is used. An
                // empty result falls back to the station name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackMessage = audioService.getNowPlayingText();
                    if (trackMessage != null && trackMessage.length() > 0 && !trackMessage.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackMessage);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNameResolver.resolve(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // PlaylistAdapter scrolls the list to the current track, given whether this
                // playlist is the active one.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlaylistActive(), audioService, layoutManager);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item) ? true : handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved on every pause so it survives the screen being killed.
        // retainingInstance is reset here; a later retain call sets it again.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills info dialog 2 each time it is shown. Each of the five sections hides its heading,
        // divider and text when its string is empty, and the title falls back to a fixed no-title
        // text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out and the content is tall enough for the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrack. Live items query remote stream info
            // unless their URL is marked bad. Other items read tags, from the asset file for
            // packaged items and from the URL otherwise.
            if (pendingTrack != null) {
                boolean live = pendingTrack.type.isLiveStream();
                if (live) {
                    boolean urlValid = isNotLastBadHtml(pendingTrack.url);
                    if (urlValid) {
                        final AudioItem audioItem = pendingTrack;

                        pendingTrack = audioItem;
                        RemoteTrackInfoTask2.DownloadListener2 listener = new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Codes -1 and -3 mean invalid html: the URL is not fetched
                                // again, and the info shows with empty metadata.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = audioItem.url;
                                }
                                showTrackInfo(audioItem, TrackMetadata2.empty());
                            }
                        };
                        // The task is stored before it runs, so cancelling the dialog or
                        // destroying the screen can stop it.
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    } else {
                        // A URL already marked bad skips the request and shows the item with empty
                        // metadata.
                        showTrackInfo(pendingTrack, TrackMetadata2.empty());
                    }
                } else {
                    final AudioItem item = pendingTrack;
                    pendingTrack = item;
                    final MetadataListener listener2 = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // The tags fill the artist, album and year sections and the stream
                            // section stays blank. Without tags only the item's own title shows.
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                            trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };

                    // Asset paths get the playlist folder as a prefix when the folder is set; for
                    // example, folder "sounds" and url "a.mp3" give "sounds/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task2 = new AssetInfoTask(listener2);
                        trackInfoTask = task2;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            task2.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info is shown with empty
                            // metadata, posted to the handler like the other result paths.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tags are read by RemoteTrackInfoTask, which reports to the same
                        // listener.
                        RemoteTrackInfoTask task2 = new RemoteTrackInfoTask(listener2);
                        trackInfoTask = task2;
                        task2.execute(item.url);
                    }
                }
            } else {
                // Reached when no pending item is set; the error toast is posted and the event is
                // recorded.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio180340.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the submenu entries that match the stored shuffle and
        // repeat modes, so they follow changes made with the indicator buttons.
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_off;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }

                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types set in checkStoragePermission. A grant runs
        // setAsSound with the stored row, and a denial does nothing. The pending request is
        // cleared afterwards for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reread on restart. After an expansion the manager is asked
        // to expand again, and after a save the file is loaded if it is younger than one day; any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180340_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending info item is saved so that a fetch in progress is known after recreation.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows; otherwise nothing
        // is stored under that key.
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

        outState.putBoolean("StartProgressWhenActionReady", pendingRefreshStart);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read each time the screen becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        // Unless a bind exists or is pending, the audio service is bound with a START action and
        // player type 0, and BIND_AUTO_CREATE creates it if needed.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and its connection starts a new CacheSyncTask
        // each time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers for audio state, ringtone results and playlist manager results are registered
        // only while the screen is started. Broadcasts sent while it is stopped are missed, and
        // the updateSeekBar call at the end catches the bar up.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (! Audio180340_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only a completed audio bind is undone, and both flags are cleared so that the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, and the blinker is stopped with the time made visible, so the
        // next start does not find the time hidden.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        String label;

        // Play hands this playlist to the service and plays its current index. Previous and next
        // go through the service when this playlist is active; otherwise they only move the local
        // current index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS and back to OFF, each with a toast.
        if (v != null) {
            switch(v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no playlist, index 0 is sent.
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getString(R.string.Audio180340_activity_title);
                        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180340");
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.prev:

                    if (isPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else { //no playlist
                        label = getString(R.string.error_no_playlist);
                        Toast.makeText(this, label, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else { //no playlist
                        label = getString(R.string.error_no_playlist);
                        Toast.makeText(this, label, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    ShuffleMode mode = getShuffleMode();
                    if (mode == ShuffleMode.SEQUENTIAL) {
                        label = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(ShuffleMode.SHUFFLE, label);
                    } else {
                        label = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(ShuffleMode.SEQUENTIAL, label);
                    }
                    break;
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            label = getString(R.string.repeating_current_song);
                            setRepeatMode(RepeatMode.ONE_TRACK, label);
                            break;
                        case ONE_TRACK:
                            label = getString(R.string.repeating_all_songs);
                            setRepeatMode(RepeatMode.ALL_TRACKS, label);
                            break;
                        case ALL_TRACKS:
                            label = getString(R.string.repeat_is_off);
                            setRepeatMode(RepeatMode.OFF, label);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Both recognised actions have empty branches, so ringtone results cause no visible change
     * here.
     */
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
