/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar, and drives a bound
 * AudioService for playback and a bound AudioCacheService for per-track download and cache state.
 * On creation the list is either built at once from resource arrays or, when it is expandable,
 * requested from the Audio180223_PlaylistManager service. The manager's results come back as
 * broadcasts to PlaylistManagerReceiver, which installs the new list and hands it to the player.
 * onStart binds both services and registers three receivers, and onStop undoes each of those
 * steps, so the two methods must stay paired. The activity, its receivers and its service
 * callbacks all share the fields currentPlaylist, audioService and cacheService. Shuffle and
 * repeat modes are persisted in private preferences and pushed to both the activity's list and the
 * service's list.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev531164.app555936.AudioService.PlaybackState;
import com.mivorio.dev531164.app555936.Playlist.AdvanceReason;
import com.mivorio.dev531164.app555936.Playlist.ExpandMode;
import com.mivorio.dev531164.app555936.Playlist.RepeatMode;
import com.mivorio.dev531164.app555936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio180223 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; shouldShowAds asks it with the key "none".
     */
    private static AdHelper adHelper = new AdHelper();

    /**
     * Background colour of the control bar, taken from the first argument of applyThemeColors
     * whenever that argument is not -1.
     */
    private int controlsBackground;
    /**
     * Passed to StationNameResolver.resolve when no share text can be built from the player or the
     * playlist.
     */
    int stationId = -1;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState only
     * while that dialog is showing, is applied by a posted scrollTo in onPrepareDialog, and is
     * reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    private String statusText;
    /**
     * The track info lookup that is running, if any. Each completion path clears it; onDestroy and
     * cancelling the progress dialog cancel it.
     */
    Cancelable infoTask;
    /**
     * URL of the last live stream whose info request failed. isNewHtml returns false for this URL,
     * so asking again for the same stream shows blank info without a network request. It is
     * volatile, so a write made on one thread is seen by reads on any other thread.
     */
    volatile String lastBadHtml;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog, filled in
     * onPrepareDialog and read for its scroll position when state is saved.
     */
    private View trackInfoView;
    private AudioCacheService cacheService;
    private AudioService audioService;

    /**
     * Context menu action waiting on a permission (1 ringtone, 2 notification, 3 alarm) and its
     * row position. The value -1 means nothing is pending; every refusal, cancel or final result
     * puts both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track info dialog is up; its OK button and cancel both clear it. Saved across
     * recreation, it also decides which maximum age onCreate passes to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * The refresh menu item, or null before the menu is built or when the refresh action is
     * removed. startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * True only for an expandable playlist. It keeps the refresh action in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Whether the playlist is loaded, expanded and saved through Audio180223_PlaylistManager
     * rather than built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Texts shown in the track info dialog. A null or empty value hides that section together with
     * its heading and divider.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is parcelled under "GettingTrackInfo" so it
     * survives recreation, and every completion or cancel path sets it back to null.
     */
    AudioItem pendingItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Tint for active controls. inactiveColor is the dimmer tint used for shuffle and repeat when
     * they are off. Both start as the same value, and applyColor recomputes them.
     */
    private int iconColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * The list the rows show. It can be replaced by the service's own instance when both hold the
     * same playlist, or by a list delivered from the playlist manager.
     */
    private Playlist currentPlaylist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * When set, refreshList or onServiceConnected starts track 0 and clears the flag. onCreate
     * resets it on every creation.
     */
    private boolean pendingPlay;
    /**
     * serviceStarting stops onStart from binding a second time while the first bind is still
     * waiting for its connection. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheListener cacheLoader;
    /**
     * Cache reconciliation started on each connection to the cache service; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Records a refresh-spinner request made before the menu existed. onCreateOptionsMenu honours
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Feature switches for the context menu entries. showShareAction decides whether the share
     * action stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: the next tick shows the time when true and hides it when
     * false.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread. Task callbacks
     * use it to make dialog and field changes on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected final void applyThemeColors(int c1, int c2) {
        if (c1 != -1) {
            controlsBackground = c1;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(controlsBackground);
            }
        }
        applyColor(c2);
    }

    /**
     * Derives both tints and applies them. With -1, iconColor becomes the text colour of the
     * toolbar theme; if the theme attribute is missing, the previous iconColor is kept (initially
     * 0xdfffffff). The play, pause, prev and next icons and the three text views take iconColor;
     * the shuffle and repeat indicators take inactiveColor.
     */
    private void applyColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = color;
        }
        // Without a toolbar theme, inactiveColor stays equal to iconColor, so an "off" indicator
        // looks the same as an "on" one.
        inactiveColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in their "off" tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to iconColor when their mode is active.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out absent parts and leaving out the brackets
     * when all three are absent. The URL is appended when shouldShareUrl() allows, and the whole is
     * wrapped in R.string.listening_to. Example: title "Intro", artist "Band", album "Live" gives
     * "Intro (Band, Live)".
     */
    private String getNowPlayingText(final AudioItem current) {
        String nowPlaying = "";
        if (current != null) {
            nowPlaying = current.title;
            // A null or empty title selects the URL-only branch below, even when artist or album
            // text exists.
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // With shouldShareUrl() true, "Intro (Band, Live)" becomes that text, one space,
                // then the item's URL.
                if (current.shouldShareUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + current.url;
                }
            } else {
                // Without a title, the URL alone is used; shouldShareUrl() is not consulted and the
                // metadata is dropped.
                String url = current.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = current.url;
                } else {
                    nowPlaying = "";
                }
            }
        }

        // A null item still produces the listening_to text wrapped around an empty string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException;
     * every call in this class passes one of the three handled types.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Runs on a background thread and checks every row's cache entry against the disk and, when a
     * player is bound, against the player's state. It returns a Boolean that tells whether any
     * entry was changed. The activity field must be assigned before execute(), because both
     * callbacks read the activity's fields through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio180223 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final AudioCacheService cache = activity.cacheService;
            // When no cache service is connected nothing is checked, and false is returned, so the
            // list is not redrawn.
            if (activity.currentPlaylist != null && cache != null) {
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                // With a player bound, each row gets a full pass: its file flag, queued downloads
                // and playing state. Without a player, only the file flags are checked, in the
                // loop further below.
                if (activity.audioService != null) {
                    boolean sameList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() is what each row
                    // is compared with. The status update at the end of each row also requires
                    // sameList, so no row is marked as playing.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check each item in the playlist
                    int itemCount = activity.currentPlaylist.size();
                    for (int j = 0; j < itemCount; j++) {
                        // Checked once per row, so the cancel(true) sent from onStop ends the loop
                        // early. Changes already made to the cache stay in place.
                        if (isCancelled()) {
                            break;
                        }
                        // Get the item and its URI
                        AudioItem item = activity.currentPlaylist.getItem(j);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            // Sync status
                            if (cache.contains(uri)) {
                                CacheItem ci = cache.getItem(uri);

                                // Check that the file exists in the expected location
                                boolean cached = ci.cached;
                                // An item keeps its cached flag only if storage is readable,
                                // its URI is non-empty and a file exists at
                                // cacheService.getPath(uri). In every other case the flag is
                                // cleared and the list is marked changed.
                                if (cached && !(storageReadable && cache != null && uri != null && uri.length() > 0 && new File(cache.getPath(uri)).exists())) {
                                    cache.setCached(uri, false);
                                    changed = true;
                                }

                                // Start downloading queued items
                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading only while storage is
                                // writable, and never for live streams or items that are not
                                // cacheable. Otherwise, an entry marked PLAYING or STREAMING that
                                // is not the service's current track of this list is reset to
                                // STOPPED, so at most one row shows as active.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Uses the same arguments as the Save context action,
                                        // whose fallback intent sets AUTOPLAY to false. The
                                        // Download action passes true as the last argument
                                        // instead.
                                        cache.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrentTrack)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Update the status of the item if it's the current item
                            if (sameList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check each item in the playlist
                    int itemCount = activity.currentPlaylist.size();
                    for (int j = 0; j < itemCount; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        // Get the item and its URI
                        AudioItem item = activity.currentPlaylist.getItem(j);
                        if (item != null) {
                            String uri = item.url;
                            // Check that the file exists in the expected location
                            if (cache.contains(uri)) {
                                CacheItem ci = cache.getItem(uri);
                                boolean cached = ci.cached;
                                // Same rule as above: the cached flag survives only with readable storage and
                                // the file present at the cache path.
                                if (cached && !(storageReadable && cache != null && uri != null && uri.length() > 0 && new File(cache.getPath(uri)).exists())) {
                                    cache.setCached(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed Boolean, so the cast holds. The whole list is
            // redrawn because the task does not track which rows changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared AdHelper with the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180223_activity_title);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item gets a generic header and no track info entry, but the other enabled
                // entries are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a telephony-capable device; notification and alarm
            // sounds do not.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getString(R.string.Audio180223_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180223");
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio180223_activity_title);
        // The control bar is inflated from the music_controls layout into the stub. NO_ID leaves
        // the inflated root with the id given in its own layout, and the stub is hidden if nothing
        // was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later; the
        // other buttons are only wired to onClick.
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
        // recyclerView must exist in audio_main: it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // The keys read here are the ones written in onSaveInstanceState; missing keys give null,
        // false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info lookup was under way or the dialog was open. Here it only
            // affects the maximum age used to load the playlist.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the control bar title before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        pendingPlay = false;
        // If the manager is idle, an expandable playlist is loaded from its saved file and any
        // other playlist is built at once. If the manager is busy, its result arrives later
        // through PlaylistManagerReceiver, once onStart has registered it.
        if (!Audio180223_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180223_track_types, R.array.Audio180223_track_files);
            if (playlistExpandable) {
                // A day is the usual maximum age; 0 is sent instead while track info is being
                // shown or fetched.
                needRefreshAction = true;
                // Load the saved playlist; accept any age while track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist.
                builder.key = "Audio180223/playlist_555936_531164_180223";
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Audio180223_track_files,
                        R.array.Audio180223_track_titles, R.array.Audio180223_track_descriptions,
                        R.array.Audio180223_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                // The built list goes straight to the adapter. The service gets it later, when
                // onServiceConnected finds the service's list empty or the same.
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they come
            // from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180223_track_types,
                        R.array.Audio180223_track_files);
            }
            // The menu may not exist yet, so startRefreshAnimation may only record the request
            // until onCreateOptionsMenu runs.
            if (Audio180223_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 applies the toolbar theme's colours until applyThemeColors supplies others.
        applyColor(-1);
    }

    /**
     * Private preferences that hold REPEAT_MODE and PLAYLIST_MODE. They are separate from the
     * activity's getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, and a missing key gives OFF. valueOf throws
     * IllegalArgumentException for an unknown stored name. The fallbacks to the playlist, then the
     * service, then OFF run only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Follows the same rules as getRepeatMode, using the key PLAYLIST_MODE, with SEQUENTIAL as the
     * default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Pushes the mode to the service and to the activity's list, updates the indicator, and stores
     * it with a synchronous commit. A toast appears only when text is given: menu choices pass
     * null, and the indicator button passes a message.
     */
    private void setRepeatMode(RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty messages are ignored. The Toast is created once and then reused.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item2.url;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String stationName = StationNameResolver.resolve(this, stationId);
                    nowPlaying = getString(R.string.listening_to, stationName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stopping goes through an intent to the service, not a direct call, so the
                // service handles it like its other commands.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;
            }
            // handled stays false for the two shuffle entries, so super.onOptionsItemSelected is
            // also called for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only when a playlist exists; otherwise the item is passed to
                // super.
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh: {
                // The scroll position is saved first, so that refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio180223_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180223");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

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
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeMenuItem = shuffleSubMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case OFF: id = R.id.repeat_mode_off; break;
                    default: id = R.id.repeat_mode_off; break;
                }

                MenuItem modeMenuItem = repeatSubMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Setting a sound takes two steps. On Android 6 and later, write-settings access
                // is obtained first, with its result in onActivityResult. Storage permission comes
                // next, and then setAsSound runs.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent si = null;
                        if (currentPlaylist != null) {
                            AudioItem item2 = currentPlaylist.getItem(position);
                            if (item2 != null) {
                                String nowPlaying = getNowPlayingText(item2);
                                // getNowPlayingText wraps its text in listening_to, so this
                                // fallback runs only if that wrapped text is empty.
                                if (nowPlaying.length() == 0) {
                                    String stationName = StationNameResolver.resolve(this, stationId);
                                    nowPlaying = getString(R.string.listening_to, stationName);
                                }

                                si = new Intent(Intent.ACTION_SEND);
                                si.setType("text/plain");
                                si.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (si != null) {
                            startActivity(si);
                        }
                    }
                    break;
                case 6: // Track Info
                    // Only stores the item and opens the progress dialog; the lookup itself starts
                    // in onPrepareDialog for dialog 3.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Not offered for live streams or non-downloadable items. A bound cache service
                // downloads directly. Otherwise AudioCacheService is started with a DOWNLOAD
                // action carrying the URI and AUTOPLAY true.
                case 11: // Download
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent pi = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    pi.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                    pi.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                    startService(pi);
                                }
                                // Report the playback action
                                getEventName();
                                getString(R.string.Audio180223_activity_title);
                                AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180223");
                            }
                        }
                    }
                    break;
                // Same as Download, but AUTOPLAY is false and no analytics event is logged.
                case 12: // Save
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent pi = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    pi.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                    pi.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                    startService(pi);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Stop
                    // Cancelling a download needs a bound cache service; there is no intent
                    // fallback.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14: // Play
                    playTrack(position);
                    // Report the playback action
                    getEventName();
                    getString(R.string.Audio180223_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180223");
                    break;
                case 15: // Play
                    playTrack(position);
                    // Report the playback action
                    getEventName();
                    getString(R.string.Audio180223_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180223");
                    break;
                case 16: // Pause
                    // Pausing acts only when this row is the service's current track in this same
                    // list. shouldResume is cleared first.
                    if (audioService != null && currentPlaylist != null) {
                        boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = isSamePlaylist && currentPlaylist.isCurrentIndex(position);
                        if (isSamePlaylist && isCurrentItem) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && currentPlaylist != null) {
                        boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = isSamePlaylist && currentPlaylist.isCurrentIndex(position);
                        if (isSamePlaylist && isCurrentItem) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // Reset
                    // For the service's current track, playback seeks to 0 and the saved progress
                    // is reset. For any other row, only the saved progress is reset, which
                    // requires the cache service. The rows are redrawn if anything changed.
                    if (audioService != null && currentPlaylist != null) {
                        boolean updated = false;
                        boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = isSamePlaylist && currentPlaylist.isCurrentIndex(position);
                        if (isSamePlaylist && isCurrentItem) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete
                    // Deletes through the bound cache service, or starts it with a DELETE action
                    // and the item's URI.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent pi = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                pi.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                startService(pi);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the first completely visible row; -1, meaning no row is fully visible, is stored as 0.
     * refreshList reads listIndex back. The player state and current index are stored too when a
     * list exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        ed.putString("playerState", currentPlaylist.playerState.name());
                        ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache binding is made on every start because onStop unbinds it on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so receivers are never registered twice.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio180223_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheServiceConnection);
        cacheService = null;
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
        // Clearing the cached views makes them be looked up again. With titleView null,
        // refreshPlaybackUi takes the title from the service on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // Stops the pause blink and leaves the time visible, so it is not left hidden mid-blink.
        if (blinkTask != null) {
            blinkTask.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio180223_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400 * 1000);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: /* Track Info */
                // Artist, album, year, the shoutcast block and the description each have a
                // heading, a divider and a text. All three are shown only when the value is
                // non-empty and are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // before that, the content has no height to scroll into.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: /* Retrieving Track Info */
                // Live streams fetch status info through RemoteTrackInfoTask2, unless their URL is
                // lastBadHtml, in which case blank info is shown at once. Other items use a
                // MetadataListener: assets through AssetInfoTask, everything else through
                // RemoteTrackInfoTask with the URL.
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.url)) {
                            pendingItem = audioItem;
                            RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
                                @Override
                                public void onTrackInfoLoaded(TrackMetadata2 info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remember the stream whose status page could not be read
                                    lastBadHtml = audioItem.url;
                                    showTrackInfo(audioItem, TrackMetadata2.empty());
                                }
                            };
                            RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.url});
                        } else {
                            // Show shoutcast blank info
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        // Each result path clears the task state at once and posts the dialog swap
                        // to handler, so the dialogs are changed on the main thread.
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(final TrackMetadata info) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // A null result falls back to the item's own fields.
                                            // The shoutcast block is set to empty, so that section
                                            // stays hidden for non-live items.
                                            trackInfoTitle = info != null ? info.title : audioItem.title;
                                            trackInfoArtist = info != null ? info.artist : audioItem.artist;
                                            trackInfoAlbum = info != null ? info.album : audioItem.album;
                                            trackInfoYear = info != null ? info.year : audioItem.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String fromUri = audioItem.url;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "audio" and URL "intro.mp3" open "audio/intro.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fromUri = folder + "/" + fromUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fromUri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Task failed so set the track title in place of the track info and dismiss the dialog
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            // The analytics label records whether the item's URL
                                            // counts as new under isNewHtml.
                                            if (isNewHtml(audioItem.url)) {
                                                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                                            } else {
                                                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // We are trying to show track info with a null AudioItem, so dismiss the dialog
                    if (handler != null) {
                        // With no item to look up, the progress dialog is removed as soon as it
                        // has been shown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: /* Track Info */
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3: /* Retrieving Track Info */
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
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

    private void savePlaylistToDisk() {
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // is sent, so the service finds it when it handles the intent.
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.action.SAVE", null, this, Audio180223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180223_playlist.json");
        Audio180223_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * SHUFFLE tints the icon with iconColor. Any other mode restores the plain shuffle icon in
     * inactiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Setting SHUFFLE reshuffles the activity's list. The service's list is reshuffled only when
     * there is no activity list, or hasSameOrder reports that the two orders differ. That check
     * matters when onServiceConnected has made both fields refer to one list. The mode is then
     * stored, and a toast appears only when a message is given.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both in iconColor. OFF
     * shows the repeat icon in inactiveColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This second filter replaces the colorPrimary filter set on the line before,
                    // so the icon ends up in iconColor.
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.action.LOAD", null, this, Audio180223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180223_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private static String getEventName() {
        String eventNamePrefix = "Audio";
        // "Audio" lowercased plus the suffix gives "audio_event".
        return eventNamePrefix.toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a list from the builder, with no tracks added, and sends the four
     * resource array ids and the file name on the intent. It asks for a save after expanding. The
     * spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR whose status is
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Prepare intent to expand the playlist to the local disk
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180223_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio180223/playlist_555936_531164_180223";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // Set the current playlist on the PlaylistManager
        Audio180223_PlaylistManager.setCurrentPlaylist(builder.build());

        // Put the resources on the intent
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180223_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180223_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180223_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180223_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180223_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and later just given the new list. The saved
     * listIndex is restored, and a pending play is carried out.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio180223));
            } else {
                PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (mAdapter != null) {
                    mAdapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingPlay && currentPlaylist != null && audioService != null) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // A pending play starts track 0 only when the service is stopped, or paused on
                // another list. Anything already playing is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Play the selected track
                    playTrack(0);
                }
                pendingPlay = false;
            }
        }
    }

    /**
     * True only when both the service and a list are present and the service's list is the same
     * playlist as the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(servicePlaylist));
    }

    private boolean canWriteSettings() {
        // Before Android 6, write-settings access comes with installation, so no check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on devices without a
     * cellular radio, returns false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout. While the menu does not exist,
     * only startProgressWhenReady is set, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a spinner is not started by the next menu build.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connect the service instance is taken from the binder, the control bar is refreshed, and
     * the time blinks if playback is paused. The two lists are then reconciled. If the service has
     * no tracks it gets the activity's list, and if it holds the same playlist the activity adopts
     * the service's instance. A different non-empty list is left playing.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            boolean animate = (audioService.getState() == PlaybackState.Paused);
            if (animate) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set the current playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    // From here the activity and the service share one Playlist object, so index
                    // changes made by the service show up directly in the rows.
                    currentPlaylist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (pendingPlay) {
                    // Play the selected track
                    playTrack(0);
                    pendingPlay = false;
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
     * Each connection schedules a save to the cache file and starts a new CacheSyncTask. onStop
     * cancels the task and sets cacheService to null.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio180223_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio180223.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The index is set on the list first so the adapter, which reads that list, returns the
     * matching item. If there is no item or no service, nothing more happens. Otherwise the list
     * and a PLAY intent carrying TRACK_INDEX go to the service, and titleView is cleared so the
     * next refresh takes the title from the service. If the service is not bound yet it is bound
     * now; if it is, the control bar is refreshed at once.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // Set the playlist on the service
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;
                audioService.setShouldResume(false);

                // Start the service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    // Flag that we are starting the service
                    serviceStarting = true;
                    // Bind to the service
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Builds the dialog text for a live stream. The task state is cleared at once, and the UI work
     * is posted. A null result, or the object TrackMetadata2.empty() returns, shows just the item
     * title. Otherwise the song title follows after a blank line: title "Radio" and song "Tune"
     * give "Radio", an empty line, then "Tune".
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info == null || info == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online or offline (online is any value
                        // other than 0), current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are always emptied for streams, so those sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewHtml(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for null and for the stream that last failed. Example: after a failure on URL A,
     * asking for A again shows blank info, while any other URL is fetched.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Looks the view up once and caches it; onStop does not clear this one.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText also records the text so it can be saved and restored on recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Reposts itself every 1000 ms on the seek bar while the service is playing. The chain stops
     * once playback stops, or once onStop clears seekBar. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Only schedule another update 1 second later if track is still playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is found again on every call and is enabled only while the service plays this
     * playlist. When the player is prepared, the maximum is set to the duration and the title,
     * position and total time are filled in. While it plays, the progress updater is scheduled.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (audioService != null && isPlayingThisPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Set the maximum value based on the duration
                    seekBar.setMax(audioService.getDuration());

                    // Set only when no title view is cached, which is after onStop or playTrack
                    // cleared it. Otherwise broadcasts keep the title current.
                    if (titleView == null) {
                        // Get and set the title
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get and set the current position
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    // Set the duration
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    // If we're playing, schedule an update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the code's own setProgress calls never send the
                        // player back to an earlier position. A drag while another list plays only
                        // updates the time text.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playback is running for
     * this list: if the service plays another list, the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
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
     * Each tick flips the current-time text between visible and invisible. It is started when
     * playback is paused and stopped, with the time forced visible, on any other state.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the playlist on the service
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Report the playback action
                    getEventName();
                    getString(R.string.Audio180223_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180223");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Each tap cycles to the next mode: OFF → ONE_TRACK → ALL_TRACKS → OFF, with a
                // toast naming the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused, and so is a
     * ringtone on a device without telephony. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    final boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by `which`.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the action and opens the system write-settings screen for this package with
     * request code 50; onActivityResult continues from there. Declining or cancelling drops the
     * pending action.
     */
    private void requestSettingsPermission(final int type, final int position) {
        this.pendingType = type;
        this.pendingIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The request code is the action type, 1 to 3, which onRequestPermissionsResult maps back to a
     * sound type. With permission already granted, the sound is set at once and the pending action
     * cleared.
     */
    private void requestStoragePermission(final int type, final int position) {
        this.pendingType = type;
        this.pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals the type passed in, so the request
                                        // code matches the direct request further below.
                                        ActivityCompat.requestPermissions(Audio180223.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list. STATE_CHANGED
     * updates the buttons, blink, seek bar and title for each state. POSITION_CHANGED moves the
     * seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message in the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingPlaylist = isPlayingThisPlaylist();
            if (playingPlaylist) {
                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no PlaybackState
                    // value.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button and resets the position,
                            // before playback actually starts.
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked, unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's state matches the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the player is stopped and the title is
                    // not no_track, a new text is replaced by an empty one.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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

    /**
     * Hands a freshly loaded list to the service while keeping its current track. If the service's
     * list differs from the activity's list and is not the same playlist as the new one, the
     * method returns without changing the service. Example: if the service list's index 4 names
     * the track the service reports, index 4 is applied to the new list when that list has at
     * least five rows.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                if (!servicePlaylist.equals(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if it names the same track the
                    // service reports. Otherwise the track is looked up in the new list, first as
                    // an item and then by its URL. Example: an index of -1, or an index whose item
                    // differs from getCurrentItem(), triggers the lookup.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = playlist.indexOf(serviceItem);
                            if (index == -1) {
                                // Fall back to looking the track up by its URI
                                index = playlist.indexOfUri(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        // Set the index of the loaded playlist
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto the list so its rows can show it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * PLAYLIST_LOADED installs the loaded list, syncs it with the service, redraws and saves it.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources. PLAYLIST_EXPANDED installs the
     * new list and stops the spinner, and an ERROR with status ERROR_EXPANDING also stops it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // setTrack is decided against the old currentPlaylist, before it is replaced
                // below. It is true when the service has no list or holds the same playlist.
                boolean setTrack = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        setTrack = true;
                    }
                }
                // Stored modes override whatever the loaded list carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio180223_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylistToDisk();

                    if (setTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();
                    // Restarts the time blink when the list arrives while playback of it is
                    // paused.
                    boolean animate = (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused);
                    if (animate) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED, except that the list is not saved
                // again here, because expansion was requested with a save afterwards.
                boolean setTrack = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        setTrack = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio180223_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531164.app555936.Audio180223.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus value.
                    final PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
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
        }
    }

}
