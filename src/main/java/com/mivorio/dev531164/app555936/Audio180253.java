/*
 * An Android screen that lists a fixed set of audio tracks, plays them through a bound playback
 * service and manages their download cache through a second bound service. The playlist is either
 * built at once from four resource arrays or requested from a playlist manager service, whose LOAD
 * and EXPAND results come back as broadcasts. The receiver then takes the manager's current
 * playlist, matches it to the service's playlist and binds it to the RecyclerView adapter. onStart
 * binds both services and registers three receivers, and onStop undoes each step, so service
 * references are null between those calls. Row context menus set ringtones through a two-step
 * permission chain, share text, open track info dialogs and drive downloads, while shuffle and
 * repeat modes are stored in shared preferences and pushed to both playlists.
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

public class Audio180253 extends MivorioActivity
        implements PlaylistAdapter.ContextMenuListener, View.OnClickListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; only shouldShowAds queries it,
     * with the fixed "none" argument.
     */
    private static MivorioActivity.AdHelper themeHelper = new MivorioActivity.AdHelper();

    /**
     * Combined with the "Audio180253/" prefix into the expander key; onCreate and
     * requestPlaylistExpand build the key the same way, so both paths describe the same playlist.
     */
    private static final String PLAYLIST_NAME = "playlist_555936_531164_180253";
    /**
     * The file name sent with every LOAD, EXPAND and SAVE request to the playlist manager service.
     */
    private static final String PLAYLIST_FILENAME = "Audio180253_playlist.json";
    /**
     * Holds the shuffle mode's enum name in the getPrefs file, read back with valueOf in
     * getShuffleMode.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Holds the repeat mode's enum name in the same getPrefs file, read back with valueOf in
     * getRepeatMode.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Stored in the activity-private getPreferences file rather than the getPrefs file, holding
     * the first fully visible row so setupPlaylistView can scroll back to it.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";

    /**
     * Lower-cases the fixed word and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static helper whether ads apply to this activity, passing the fixed
        // "none" key.
        return themeHelper.isEnabled(this, "none");
    }
    @Override
    protected final String getActivityType() {
        return "Audio"
        ;
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180253_activity_title);
    }
    @Override
    public final String[] getActivityClasses() {
        // Reads the class list from a string array resource each time it is called; nothing is
        // cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * The last background color applied to the control bar; applyThemeColors(int, int) only
     * overwrites it when the color passed in is not opaque white.
     */
    private int musicControlsColor;
    /**
     * Mirrors the text last written by setTrackTitle, so it survives recreation through the
     * instance state and lets the service receiver tell a real title from the no_track
     * placeholder.
     */
    private String statusText;
    /**
     * Fills a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back. An invalid index adds nothing, and the info entry needs a
     * non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with telephony; notification and
            // alarm entries depend on their flags alone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Dispatches by the item's group id, treating the item id as the track index that the menu was
     * built for. Every action first checks the enabling flag or the current objects again, so an
     * item raised while a service or playlist is gone does nothing instead of failing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // RecyclerView.NO_POSITION is -1; such an item carries no track, so it goes straight to
        // the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one pattern: when system settings are already writable the
                // flow goes straight to the storage permission step, otherwise the write-settings
                // screen comes first. Both paths record the type and index as pending so later
                // callbacks can resume.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Builds a plain-text ACTION_SEND intent for the row; a missing playlist or item
                // shows a toast and starts no activity.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // Falls back to the station name resolved from fallbackArtId
                                // (initially -1) when the built text is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                                    StationNameResolver.resolve(this, fallbackArtId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG)
                                     .show();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item before showDialog, because onPrepareDialog for the progress
                // dialog reads gettingTrackItem to decide which fetch to start.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            gettingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Queues a download with autoplay, but only for downloadable items that are not
                // live streams. With the cache service bound it is called directly; otherwise an
                // intent carrying the URL and AUTOPLAY=true starts the service.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio180253_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180253");
                        }
                    }
                    break;
                // Same as group 11 but with autoplay off, both in the direct call and in the
                // AUTOPLAY extra.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.url, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                // Both groups play the row exactly as a tap on it does, including the analytics
                // event.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio180253_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180253");
                    break;
                // Pauses only when this row is the current track of the playlist the service
                // holds; playerType 0 and shouldResume false are set on the service before the
                // pause intent is sent.
                case 16:
                    if (audioService != null) {
                        boolean isCurrentTrack =
                                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // Stops only for the current track of the service's playlist, with the same player
                // settings as pause.
                case 17:
                    if (audioService != null) {
                        boolean isCurrentTrack =
                                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Restarts a track from zero. For the current track the service seeks to 0 and the
                // cache progress is reset; for any other row only the stored progress is reset.
                // The list is redrawn only when one of these happened.
                case 18: {
                    boolean uiStateChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            uiStateChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            uiStateChanged = true;
                        }
                    }
                    if (uiStateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the row's cached copy, directly through the bound service or through a
                // DELETE intent carrying the URL when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.url);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
    /**
     * Negative indexes, such as NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getString(R.string.Audio180253_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180253");
        }
    }
    /**
     * Maps one of the three RingtoneManager types to its label; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of those three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = "";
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
    /**
     * Checks in order: external storage mounted, playlist present, index valid with an item, item
     * not a live stream, and telephony present only for the ringtone type. It then hands the item,
     * the playlist folder and the type to SetRingtoneService; each failed check shows its own
     * toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A device without telephony can still set notification and alarm sounds;
                        // only TYPE_RINGTONE is refused.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart and playTrack do not bind twice while a connection
     * is pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * When true, the next service connection or playlist setup plays track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * The four menu flags are checked both when the context menu is built and when its items are
     * handled, so clearing one hides and disables that action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * URL of the last live stream whose info request failed; volatile, so a write from the task
     * callback is seen by later reads on any thread. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and applied after the
     * dialog's layout pass.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be open; cleared by its OK button or cancel, and
     * saved so a recreated activity can reopen it.
     */
    boolean showingTrackInfo;
    /**
     * The info fields are filled by showTrackInfo or the file metadata callback just before
     * DIALOG_TRACK_INFO is shown, and onPrepareDialog reads them into the views.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog is pending and
     * parcelled into the saved state.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, cancelled from the progress dialog's cancel listener or in
     * onDestroy.
     */
    Cancelable trackInfoTask;
    /**
     * True when the playlist comes from the manager service rather than being built in onCreate;
     * it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the spinner was requested while the refresh menu item did not exist yet, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist is expandable.
     */
    private boolean refreshActionNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Passed to StationNameResolver when share text would otherwise be empty.
     */
    int fallbackArtId = -1;
    private Toast toast = null;
    private Playlist playlist;
    /**
     * The ringtone action waiting for a permission result: a type of 1 to 3 and a row index, with
     * -1 meaning none. Each completion, refusal or cancel resets both.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private CacheListener playlistLoadTask;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Both colors start as 0xdfffffff, white with alpha 0xdf, until applyThemeColors derives them
     * from the theme or a passed color.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private TextView titleText;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread, where the dialogs are shown and removed.
     */
    private final Handler uiHandler = new Handler();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder; the service instance is read from the
            // reference it carries.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            // Draws the controls for whatever the service is already doing, and a paused service
            // starts the blinking time display.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Reconciles the two playlists: a service with no or an empty playlist receives ours;
            // a service holding the same playlist has its instance adopted here and in the
            // adapter, so both share one current index and state. A service playing another
            // playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay starts track 0 once the service is available, then clears the
                // flag so it runs only once.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the persisted modes, read after the playlist exchange above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and load task are cleared; cacheService itself is set to null in
            // onStop.
            cacheBound = false;
            playlistLoadTask = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            // Passes the fixed cache file name to the service's queueSave before the sync task
            // reads the service.
            cacheService.queueSave("Audio180253_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio180253.this;
            cacheTask.execute();
        }
    };
    /**
     * Shows exactly one of the play and pause buttons; playing counts only when the service is
     * playing this playlist, so another playlist's playback shows the play button. The buttons are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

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
     * Asks the manager service to load the saved playlist file, passing maxAgeMillis along with
     * it; onCreate passes DAY_IN_MILLIS (86,400,000) or 0. The result arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent =
                new Intent("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio180253_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }
    /**
     * Builds a playlist from the expander with only key, modes and class name, stores it as the
     * manager's current playlist before the service starts, and then sends the resource ids of the
     * four track arrays with SAVE_AFTER_EXPANDING set. The result comes back as PLAYLIST_EXPANDED
     * or ERROR, both of which stop the spinner started here.
     */
    private void requestPlaylistExpand() {
        Intent intent =
                new Intent("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio180253_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180253/" + PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio180253_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180253_track_files);
        intent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180253_track_titles);
        intent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180253_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180253_track_types);
        intent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Clears the fetch references at once, then on the UI handler removes the progress dialog,
     * fills the info fields from stream metadata and opens the info dialog. Empty metadata leaves
     * only the item's title and description. Artist, album and year are always blanked on this
     * path.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    boolean emptyInfo = info == null || info == TrackMetadata2.empty();
                    if (!emptyInfo) {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty song title is placed below the item title after a blank
                        // line, so "Radio" with song "Song A" becomes "Radio", an empty line, then
                        // "Song A".
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the system line separator.
                        infoShoutcast =
                                (info.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(info.currentListeners),
                                                Integer.valueOf(info.uniqueListeners)) + lineSep +
                                        getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(info.peakListeners)) + lineSep +
                                        getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(info.maxListeners)) + lineSep +
                                        getString(R.string.metadata_bitrate,
                                                Integer.valueOf(info.bitrate));
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether this URL is the last one whose info
                    // request failed, which onError records before calling here.
                    if (isNewBadHtml(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }
    /**
     * Polls the service position and reschedules itself one second later only while the service
     * reports playing, so the loop ends by itself once playback stops. A position of -1 shows
     * "0:00".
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
     * Read from the default display in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Builds share text for an item. Album, artist and year are appended in brackets in that
     * order, skipping empty parts: title "Song", album "Hits", year "1999" gives "Song (Hits,
     * 1999)". The URL follows when the item allows sharing it. Without a title only the URL is
     * used, and a null item gives an empty name. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemTitle;
        if (item == null) {
            itemTitle = "";
        } else {
            String itemArtistName = null;
            String itemAlbumTitle = null;
            String itemYear = null;

            if (item.title != null && item.title.length() > 0) {
                itemTitle = item.title;
                itemAlbumTitle = item.album;
                itemArtistName = item.artist;
                itemYear = item.year;
                boolean hasAlbum = itemAlbumTitle != null && itemAlbumTitle.length() > 0;
                boolean hasArtist = itemArtistName != null && itemArtistName.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += itemAlbumTitle;
                        if (hasArtist) {
                            itemTitle += ", " + itemArtistName;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        itemTitle += itemArtistName;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                if (item.shouldShareUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.url;
                }
            } else {
                itemTitle = (item.url != null && item.url.length() > 0) ? item.url : "";
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * True for any non-null URL other than the last one whose info request failed, including every
     * URL before the first failure.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * A cached flag counts only if the cache service is non-null, the URL is non-empty and the file
     * really exists on disk.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }
    /**
     * The two dialog ids used with showDialog and removeDialog; the superclass handles any other
     * id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Creates each dialog once; showDialog reuses it and onPrepareDialog refreshes its contents on
     * every show. removeDialog discards it, so the next show builds a new one. The info layout is
     * kept in trackInfoView, where onPrepareDialog and onSaveInstanceState find its views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a fetch is running: the task is cancelled,
                        // both references are cleared and the dialog is discarded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * For the info dialog, each section's heading, divider and text are shown only when its string
     * is non-empty. For the progress dialog, the fetch starts here: live streams use the stream
     * info task unless their URL failed before, assets go through a file descriptor, and other
     * items use the remote metadata task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is true and the layout exists; otherwise the
            // views keep their previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        textView.setText(infoTitle);
                    } else {
                        // A missing or empty title shows the no-title string instead of an empty
                        // line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier could be clamped to zero.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Reads the pending item once so the callbacks below keep it even after the field is
            // cleared.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose info request failed before skips the network and shows only
                    // the item's own title and description.
                    if (isNewBadHtml(trackItem.url)) {
                        gettingTrackItem = trackItem;
                        RemoteTrackInfoTask2.DownloadListener2 cb =
                                new RemoteTrackInfoTask2.DownloadListener2() {
                                    @Override
                                    public void onError(String url, int code) {
                                        // Remember the stream so its info is not requested again
                                        lastBadHtml = trackItem.url;
                                        Audio180253.this.showTrackInfo(trackItem, TrackMetadata2.empty());
                                    }
                                    @Override
                                    public void onTrackInfoLoaded(TrackMetadata2 info) {
                                        Audio180253.this.showTrackInfo(trackItem, info);
                                    }
                                };
                        RemoteTrackInfoTask2 infoTask = new RemoteTrackInfoTask2(cb);
                        trackInfoTask = infoTask;
                        // The task reports back through the listener; both outcomes go through
                        // showTrackInfo, which posts the dialog change to the UI handler.
                        infoTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata2.empty());
                    }
                } else {
                    gettingTrackItem = trackItem;
                    MetadataListener cb = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata tags) {
                            // A file that could not be read shows the item's own title and
                            // description.
                            if (tags == null) {
                                showTrackInfo(trackItem, TrackMetadata2.empty());
                                return;
                            }
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // An empty tag title falls back to the playlist title; artist, album
                            // and year come straight from the tags.
                            infoTitle = tags.title.length() > 0 ? tags.title : trackItem.title;
                            infoArtist = tags.artist;
                            infoAlbum = tags.album;
                            infoYear = tags.year;
                            infoShoutcast = "";
                            infoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are read through a file descriptor: folder "music" and URL "a.mp3"
                    // open "music/a.mp3", while an empty or null folder opens the URL as it
                    // stands.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        trackInfoTask = assetTask;
                        try {
                            String trackFilename = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackFilename = folder + "/" + trackFilename;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(trackFilename);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(cb);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.url});
                    }
                }
            } else {
                // With no pending item, for example after a fetch finished before the dialog was
                // prepared again, the progress dialog is removed through the handler.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Sets the playlist's current index first, then reads the item through the adapter. Only when
     * both the item and the service exist is the playlist handed over and a play intent with the
     * index sent. titleText is cleared so the next updateSeekBar reads the new title, and a
     * missing binding is requested with the same intent.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleText = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    /**
     * Pins or removes the share item by shareActionEnabled, and keeps the refresh item only when
     * refreshActionNeeded; a spinner requested before the menu existed is started on the new item
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }
    /**
     * Checks the submenu items that match the persisted modes on every menu opening; a repeat mode
     * outside the three known values checks "off".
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
                int checkedId;
                switch (getRepeatMode()) {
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
    /**
     * Swaps the refresh item for the progress layout when the item exists; otherwise it records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }
    /**
     * Restores the normal refresh icon when possible and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }
    /**
     * Inflates the control stub and wires the buttons, sets up the list, restores the track info
     * and refresh state from a saved bundle, and then chooses how the playlist arrives: built
     * here, loaded by the manager, or awaited from a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180253_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when the activity is recreated while track info was being fetched or shown; the
        // load then passes a max age of 0 instead of a day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoPending = gettingTrackItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_INDICATOR);
            refreshActionNeeded =
                    savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        autoPlayPending = false;
        // With the manager idle, an expandable playlist is requested from it, while a fixed
        // playlist is built right here from the four resource arrays and shown at once. With the
        // manager busy, its broadcast delivers the playlist later.
        if (!Audio180253_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio180253_track_types,
                            R.array.Audio180253_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ?
                        DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180253/" + PLAYLIST_NAME;
                expander = expander.withTracks(this,
                        R.array.Audio180253_track_files,
                        R.array.Audio180253_track_titles,
                        R.array.Audio180253_track_descriptions,
                        R.array.Audio180253_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                setupPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed again because no bundle holds
            // them; a running expansion also gets its spinner.
            if (savedInstanceState == null) {
                refreshActionNeeded =
                        playlistExpandable =
                                Playlist.isExpandable(this,
                                        R.array.Audio180253_track_types,
                                        R.array.Audio180253_track_files);
            }
            if (Audio180253_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adBar = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adBar);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 is the int value of 0xffffffff, so this takes the path that derives colors from the
        // toolbar theme.
        applyThemeColors(-1);
    }
    /**
     * Runs when the user returns from the write-settings screen. If writing is now allowed and an
     * action is pending, the flow continues to the storage permission step; otherwise the pending
     * action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1) {
                    if (pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingType, pendingTrackIndex);
                    }
                }
            } else {
                pendingType = -1;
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
     * The request code is the pending action type (1 ringtone, 2 notification, 3 alarm), since
     * requestRingtonePermission passes the type as the code. A grant sets the sound for the
     * pending row, and the pending values are reset whatever the result or code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Stores the visible list position and the playlist state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Cancels a running info fetch and drops the service reference; the bindings themselves are
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }
    /**
     * For expandable playlists the request is repeated by the manager's status: EXPANDED expands
     * again, SAVED loads with a one-day max age, and any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180253_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Writes the pending item only when there is one, and the scroll offset only while the info
     * dialog is shown; otherwise onCreate restores an offset of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_START_PROGRESS_INDICATOR, refreshAnimating);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_INDICATOR = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Starts as STREAM and is replaced in every onStart by the player type from the podcast
     * preferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Returns true for handled items and otherwise defers to the superclass. Shuffle items change
     * the mode but still return false, so the superclass sees them too; repeat items count as
     * handled only when a playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean itemHandled = true;
        switch (itemId) {
            case R.id.share:
                onShareAction();
                break;
            case R.id.refresh:
                // The list position is stored before the expansion replaces the playlist.
                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getString(R.string.Audio180253_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180253");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingCurrentPlaylist(), audioService, layoutManager);
                break;
            default:
                itemHandled = false;
                break;
        }
        return (itemHandled || super.onOptionsItemSelected(item));
    }
    /**
     * Request code for the write-settings screen; it differs from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Before API 23 (M) the write-settings permission is granted at install, so only newer systems
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }
    /**
     * Records the pending action and then checks the storage permission. If it is missing, the
     * request goes out directly or after a rationale dialog, and onRequestPermissionsResult
     * finishes the action. If it is granted, the sound is set now and the pending values are
     * reset.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingType at the moment of the click as the request code,
                                // so the result handler maps it back to the same sound type.
                                ActivityCompat.requestPermissions(Audio180253.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        } else {
            // Types outside 1 to 3 set nothing; the pending values are still cleared.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Records the pending action and asks for confirmation. OK opens the system write-settings
     * screen for this package and onActivityResult continues the flow; Cancel or dismissing the
     * dialog drops it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Binds the audio service with a START intent unless a binding exists or is pending, binds the
     * cache service each time, and registers the three receivers. The receiver fields are nulled
     * in onStop, so each start registers them again exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent =
                    new Intent("com.mivorio.dev531164.app555936.audio.action.START",
                            null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheService stays null until this connection completes, so context actions started
        // earlier use the intent fallbacks.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (serviceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases both bindings and all receivers, and forgets the cached title and seek
     * bar views so they are looked up again. Blinking stops with the time left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio180253_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
        // With the reference gone, the download and delete actions fall back to starting the cache
        // service by intent.
        cacheService = null;
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleText = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    // Blinks the current time while playback is paused
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flips blinkOn each run, so the time is shown on one tick and hidden on the next.
                blinkOn = !blinkOn ? true : false;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Prefers the service's now-playing text when it is prepared, ignoring the no_track
     * placeholder and adding the current URL when the item allows sharing it. Otherwise the text
     * comes from the playlist's current item. An empty result falls back to the station name.
     */
    private void onShareAction() {
        String text = "";

        if (audioService != null && audioService.isPrepared()) {
            String itemTitle = audioService.getNowPlayingText();
            if (itemTitle != null && itemTitle.length() > 0
                    && !itemTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, itemTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.shouldShareUrl()) {
                // A space separates title and URL only when a title is present, so a URL alone is
                // shared without a leading space.
                if (text.length() > 0) text += " ";
                text += currentItem.url;
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                text = buildNowPlayingText(item);
            }
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, StationNameResolver.resolve(this, fallbackArtId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
    }
    /**
     * The same listener receives both OK and Cancel, and its which argument tells them apart, as
     * the callers' switch statements expect.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Reuses one Toast instance, creating it on the first call; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * A missing TelephonyManager counts as telephony present, so only a reported phone type of
     * NONE hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected final void applyThemeColors(int color, int themeColor) {
        // Opaque white (0xffffffff) means the control bar background is left unchanged.
        if (color != 0xffffffff) {
            musicControlsColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(themeColor);
    }
    /**
     * With 0xffffffff the primary color comes from the toolbar theme's text color when that
     * attribute exists, else it keeps its previous value. Any other value is used directly. The
     * secondary color is the theme's inactive variant of the primary. Buttons, title and times
     * take the primary color and both indicators the secondary, until the indicator updates
     * recolor them.
     */
    private void applyThemeColors(int themeColor) {
        int toolbarTheme;
        if (themeColor == 0xffffffff) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Keeps statusText in step with the shown title, so saving state and the service receiver see
     * the same text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }
    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }
    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }
    /**
     * Looks the seek bar up again on each call. It is enabled only when the service holds this
     * playlist; once prepared it shows duration, position and title and starts polling while
     * playing. A new change listener forwards user drags as seeks only while this playlist is
     * playing, while the time text follows the drag in any case.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    @Override
    public void onClick(View v) {
        // Play sends the playlist's current index, or 0 with no playlist, with player type 0.
        // Previous and next go to the service only when it holds this playlist; otherwise they
        // just move the local index and redraw the list.
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent actionIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    actionIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    actionIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(actionIntent);
                    getEventName();
                    getString(R.string.Audio180253_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180253");
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (vid == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and names the new state in a
                // toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Applies the mode to the local playlist and to the service's playlist. The service's copy is
     * reshuffled only when it is a different order from ours, so an instance shared since
     * onServiceConnected is not shuffled a second time. The mode is then persisted and the toast
     * shown if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * SHUFFLE recolors the current icon with the primary color; any other mode resets the icon and
     * uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the primary color;
     * OFF and any unknown mode use the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and persists
     * the enum name; the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }
    /**
     * Redraws both indicators from the persisted modes.
     */
    private void updateIndicatorsFromState() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * True whenever the service holds this playlist, whether playback is running, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    // Carries the current track and player state over from the service's playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // When the service already holds this exact playlist, only the player state is
                // copied. When it holds an unrelated playlist, the method returns before handing
                // anything over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches the track actually
                    // playing. Otherwise the playing item is searched in the new playlist by
                    // identity, then by URL; a track found at position 4 becomes the new current
                    // index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the player state, so rows can show play or pause
                // without asking the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }
    /**
     * Background pass that brings cache flags in line with storage state and playback.
     * doInBackground dereferences activity unconditionally, so the field must be set before
     * execute. The result says whether any flag changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio180253 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null && cacheService != null) {
                boolean storageReadable =
                        NetworkUtils.isStorageReadable();
                boolean storageWritable =
                        NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used as the
                    // current one in the comparison below.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.url;
                            boolean isCurrentTrack = item.isSameTrack(current);
                            if (cacheService.contains(trackUrl)) {
                                CacheItem cached = cacheService.getItem(trackUrl);
                                // A track stays marked cached only while storage is readable and
                                // its file exists; otherwise the flag is cleared.
                                if (cached.cached && !(storageReadable &&
                                        activity.isCachedFileAvailable(cacheService, trackUrl))) {
                                    cacheService.setCached(trackUrl, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cached.state;

                                // With storage writable, queued downloads are started without
                                // autoplay, except for live or non-downloadable items.
                                if (storageWritable &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is written from the service's live state:
                            // streaming or playing while it plays, paused while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags are checked against the
                    // storage.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.url;
                            if (cacheService.contains(trackUrl)) {
                                CacheItem cacheItem = cacheService.getItem(trackUrl);

                                if (cacheItem.cached && !(storageReadable &&
                                        activity.isCachedFileAvailable(cacheService, trackUrl))) {
                                    cacheService.setCached(trackUrl, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            // The list is redrawn only when a flag changed and the task was not cancelled, so a
            // stopped activity is not touched.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Stores the current playlist as the manager's current one before starting the SAVE request,
     * which carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.action.SAVE", null,
                this,
                Audio180253_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio180253_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. A pending autoplay starts track 0 only when the service is stopped or paused on
     * another playlist, and the flag is cleared either way.
     */
    private void setupPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio180253));
            } else {
                PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isCurrentPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Returns null for a null name or any name that is not a PlaybackState constant, so callers
     * can ignore bad broadcasts.
     */
    private static AudioService.PlaybackState parsePlaybackState(String stateName) {
        if (stateName == null) {
            return null;
        }
        try {
            return AudioService.PlaybackState.valueOf(stateName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. The playlist,
     * service and OFF fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; the other fallbacks apply only
     * without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity-private
     * file. With a playlist it also stores the player state name and current index, which is -1
     * when no track is selected.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor pe = prefs.edit();
                if (pe != null) {
                    pe.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        pe.putString("playerState", playlist.playerState.name());
                        pe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    pe.commit();
                }
            }
        }
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Handles playback broadcasts only while the service holds this playlist, so events from
     * another playlist never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);

                    // An unknown or missing state name returns at once, without redrawing the
                    // list.
                    AudioService.PlaybackState playbackState = parsePlaybackState(stateName);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopping resets the seek bar and time and shows the play button. A real
                        // title is blanked, while the no_track placeholder is left in place.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !(statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A pause shows the play button and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each recognized state so rows show the new status.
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
                    String formattedText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. When the service is stopped, a
                    // real title is blanked instead of being replaced.
                    if (formattedText == null || formattedText.length() == 0) {
                        formattedText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                                formattedText = "";
                            }
                        }
                    }
                    setTrackTitle(formattedText);
                } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");

                    // An error message replaces the title; a broadcast without one leaves the
                    // title unchanged.
                    if (errorText != null) {
                        setTrackTitle(errorText);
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
     * LOADED and EXPANDED adopt the manager's current playlist with the persisted modes, match it
     * to the service and show it. LOADED also saves it again, and EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist = null;
                // Evaluated before the playlist is replaced, so it compares the service's playlist
                // against the one being swapped out.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio180253_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    setupPlaylistView();
                    updateIndicatorsFromState();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist()) {
                        // A paused service starts the blinking time once the new playlist is
                        // shown.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist = null;
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio180253_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    setupPlaylistView();
                    updateIndicatorsFromState();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // An unknown status name is treated as no status, so only ERROR_EXPANDING has
                    // an effect.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        status = null;
                    }
                    if (status != null) {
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
