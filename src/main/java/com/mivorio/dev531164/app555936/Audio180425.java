/*
 * Runs an audio player screen for one fixed playlist built from resource arrays: it lists the
 * tracks in a RecyclerView, drives a bound AudioService with start intents, and mirrors the
 * service's state from the broadcasts it sends back. On create, the playlist is either built on
 * the spot or, when it is expandable, loaded or expanded by Audio180425_PlaylistManager, and the
 * result comes back as PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. onStart binds the player
 * and cache services and registers three receivers, and onStop undoes all of them. Context-menu
 * picks are routed by group id to playback, caching, a track-info dialog, sharing, or setting a
 * track as a system sound after permission steps. Shuffle and repeat modes persist in shared
 * preferences and are pushed to both the local and the service playlists.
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

public class Audio180425
    extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean initialFlag = true;
    // Create shared ad tracker instance
    private static MivorioActivity.AdHelper adTracker = new MivorioActivity.AdHelper();

    /**
     * Passed to StationNameResolver.resolve to build the fallback share text when no track text is
     * available; it stays -1 unless other code changes it.
     */
    int cachedThemeId = -1;

    /**
     * Holds a GROUP_ID_RINGTONE/NOTIFICATION/ALARM value while a sound request waits on
     * permission, and doubles as the permission request code; -1 means nothing is pending.
     */
    private int pendingSoundType = -1;
    /**
     * Row position of the track waiting to become a system sound; reset to -1 together with
     * pendingSoundType whenever a request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last tint applied to the music_controls background by applyThemeColors(int, int).
     */
    private int backgroundColor;

    /**
     * Last text written to the track title by setTrackTitleText, kept even when the view is
     * missing; it is saved across recreation and compared with the no_track string when playback
     * stops.
     */
    private String statusText;

    /**
     * True when the playlist must be loaded or expanded by the playlist manager instead of being
     * built directly; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the player connection starts track 0 and then clears it; onCreate
     * always resets it to false.
     */
    private boolean pendingTrackPlay;
    private boolean retainedForConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item found in onCreateOptionsMenu, or null when the menu has no refresh
     * entry, so the animation helpers can tell whether the item exists yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the menu item existed, so
     * onCreateOptionsMenu can replay it; it is also saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh entry stays in the options menu; it is true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * This reference can be replaced as a whole: by the service's instance in onServiceConnected
     * and by the manager's instance in the playlist broadcasts, so code should read the field
     * again instead of holding on to an old copy.
     */
    private Playlist playlist;
    /**
     * Looked up lazily by setTrackTitleText; onStop and playTrack null it so the next use finds
     * the view again.
     */
    private TextView trackTitleView;
    /**
     * Found again on every updateSeekBar call and nulled in onStop, which makes progressUpdater
     * stop early.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * The play and pause buttons are cached once; updatePlayPauseButtons keeps exactly one of the
     * two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Single toast reused by showToast, which only changes its text on later calls.
     */
    private Toast toast;

    /**
     * Text and main button tint; secondaryColor is the dimmer tint for inactive shuffle and repeat
     * indicators, and both are recomputed from the toolbar theme in applyThemeColors.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * Player service obtained through the binder; onServiceDisconnected keeps this reference and
     * only onDestroy nulls it.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between connection and onStop; serviceStarting marks a bind already in
     * flight, so onStart and playTrack do not bind a second time.
     */
    private boolean serviceBound;
    private boolean serviceStarting;

    /**
     * Cache service, set when cacheConnection connects; CacheSyncTask reads it from a background
     * thread.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheListener cacheWatcher;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and nulls the field again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the constructor leaves only sharing allowed.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;

    /**
     * Visibility phase of the blinking current-time text; the blinker runnable flips it on each
     * run.
     */
    private boolean blinkOn;
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 means no display was found.
     */
    private int displayRotation;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Track info
    boolean showingTrackInfo;
    /**
     * True while the full track-info dialog (id 2) is shown; it is cleared by that dialog's OK and
     * cancel handlers and saved across recreation.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view: captured in onSaveInstanceState and reapplied
     * when the description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
     * parcelable so a recreated activity knows a fetch was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    Cancelable trackInfoTaskRef;
    /**
     * URL of the last live stream whose info fetch failed; volatile so a write from a task
     * callback is seen by reads on any thread.
     */
    volatile String lastBadHtml;

    public Audio180425() {
        toast = null;

        // Both tints start equal until applyThemeColors derives the inactive variant from the
        // theme.
        primaryColor = 0xdfffffff;
        secondaryColor = primaryColor;

        serviceBound = false;
        serviceStarting = false;

        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        // Sharing is on by default, while ringtone, notification and alarm entries stay off.
        shareAllowed = true;
        shareVisible = true;
        blinkOn = false;
        displayRotation = -1;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio180425_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The shared tracker decides whether ads show, with "none" as its key.
        return adTracker.isEnabled(this, "none");
    }

    /**
     * Does not call super, so this activity runs no handling of its own when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void applyThemeColors(int tint, int textColor) {
        // Set new background colors
        if (tint != -1) {
            // A tint of -1 means "keep the current background"; any other value replaces the
            // controls' background colour.
            backgroundColor = tint;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(backgroundColor);
        }

        // The text colour is passed on unchanged; -1 makes the overload derive it from the toolbar
        // theme.
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor)
    {
        // With -1 the primary colour comes from the toolbar theme's text colour; if the attribute
        // is missing (id 0) the previous primaryColor is kept.
        if (textColor == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        else {
            primaryColor = textColor;
        }

        // secondaryColor falls back to primaryColor and is replaced by the theme's inactive
        // variant only when the toolbar theme attribute resolves.
        secondaryColor = primaryColor;

        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }

        // Set button icon tint color

        ImageView iv = (ImageView)findViewById(R.id.play);
        // Transport buttons and time texts use primaryColor; the shuffle and repeat indicators
        // below start with secondaryColor, and updateShuffleIndicator and updateRepeatIndicator
        // raise them to primaryColor when active.
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Set text color

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the name of the action bar
        setActivityTitle(R.string.Audio180425_activity_title);

        // Inflates the music controls into the stub's place; once inflated, the stub is gone, so
        // later lookups of this id find the inflated layout or nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if it exists in the inflated layout; all share this activity
        // as click listener, and onClick tells them apart by id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);

        // The recycler must exist in audio_main, because it is dereferenced at once and in many
        // other methods without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // to improve performance if you know that changes
        // in content do not change the layout size
        // of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; saveListIndex and refreshList use it to store and restore the
        // first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info dialog or fetch was active before recreation;
        // loadPlaylist then gets a maximum age of 0 instead of 86,400,000 ms (24*3600*1000).
        boolean restoreWithConnection = false;
        if (savedInstanceState != null) {
            // Every key read here must match the key written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a visible info dialog or a pending fetch counts as state to restore.
            restoreWithConnection = (showingTrackInfo || pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            // Carries a spinner request that was still pending back to onCreateOptionsMenu after
            // recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a play request from an earlier instance is never replayed.
        pendingTrackPlay = false;

        // If the manager is idle, the playlist is obtained now: an expandable one is loaded from
        // its saved file (the answer arrives as a broadcast), any other one is built synchronously
        // from the resource arrays.
        if (!Audio180425_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180425_track_types, R.array.Audio180425_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist is accepted only if younger than the given age;
                // PLAYLIST_NOT_LOADED leads on to expandPlaylist.
                loadPlaylist(restoreWithConnection ? 0 : 24*3600*1000);
            }
            else {
                // Uses the same key and mode settings as expandPlaylist, so the built list and the
                // expanded list count as the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180425/playlist_555936_531164_180425";
                expander = expander.withTracks(this,
                    R.array.Audio180425_track_files,
                    R.array.Audio180425_track_titles,
                    R.array.Audio180425_track_descriptions,
                    R.array.Audio180425_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();

                // The list is shown at once, because no broadcast will follow for a directly built
                // playlist.
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is busy: on a fresh start expandability is worked out again, while on
            // recreation the restored flags are kept; the result arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180425_track_types, R.array.Audio180425_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show any needed pending states to the user based on
            // the current PlaylistManager operation.
            if (Audio180425_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ad banner to its layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Puts the banner into contentAdLayout.
        AdManager.showBanner(this, adLayout);

        // Records the current rotation, guarding against a null default display.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the theme supply the text colour; it runs after the controls are inflated, so
        // the lookups inside can find them.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get MenuInflater
        MenuInflater inflater = getMenuInflater();
        // Use the MenuInflater
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {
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

        // Use refresh if we're loading the list, otherwise remove it
        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists; a spinner requested before
            // the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base class's createOptionsMenu, which supplies the return
        // value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio items always reflect the preference
        // values, even after another screen changed them.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem mi = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;
                // default shares the OFF branch, so an unexpected mode checks "repeat off".
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                MenuItem mi = submenu.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Stays false for items this switch does not claim, so the base class still sees them.
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                // Scrolls to the current row, taking the service's position into account when it
                // plays this playlist.
                PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
                handled = true;
                break;

            // The visible position is saved first, because refreshList restores it from
            // preferences after the re-expanded list arrives.
            case R.id.refresh:
                // Save info about what file we're looking at in the list so when we refresh
                // the playlist, we can put back the item that was onscreen.
                saveListIndex();

                // Re-expand the playlist
                expandPlaylist();

                trackEventName();
                getString(R.string.Audio180425_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180425");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);

                handled = true;
                break;

            // handled stays false for both shuffle items, so super.onOptionsItemSelected also
            // receives them after the mode changes.
            case R.id.shuffle_mode_off:
                // Set Playlist.ShuffleMode.SEQUENTIAL
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // Set Playlist.ShuffleMode.SHUFFLE
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise no mode changes
            // and the item falls through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Stop goes to the service as a start intent carrying its stop action; without a
            // service nothing happens, but the item is still reported as handled.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.share: {
                // Share text is chosen in order: the service's now-playing text (if prepared and
                // not the no_track text) with the URL appended when shouldShareUrl is set;
                // otherwise the local current item's text; otherwise the station fallback.
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    boolean validTitle = (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)));
                    if (validTitle)
                        title = getString(R.string.listening_to, serviceTitle);

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.shouldShareUrl()) {
                        if (title.length() > 0)
                            title = title + " ";
                        title = title + ai.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service is not prepared; a current index of -1 skips this
                    // branch.
                    AudioItem ai = playlist.getCurrentItem();
                    title = buildNowPlayingText(ai);
                }

                // Last resort, so the share intent never carries an empty text.
                if (title.length() == 0)
                    title = getString(R.string.listening_to, StationNameResolver.resolve(this, cachedThemeId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        // Returns true if either this switch or the base class handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here must match the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        // Save pending track info operation if there is one
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // Keeps the remembered failing URL across recreation, so a stream that already failed is
        // not queried again.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Track Info
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is captured only while the info dialog is up and its view exists;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Start refresh animation on recreate
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        // The refresh flags and the expandable flag come back in onCreate, where the menu rebuild
        // uses them.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before the base class supplies the retained object; onPause clears it
        // again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player only when neither bound nor binding; the START action and PLAYER_TYPE 0
        // travel with the bind intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent audioIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard and unbound on every stop, so
        // the two calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when their field is null; onStop nulls them, so each start
        // registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Listens for the manager's results; the PLAYLIST_SAVED action is in the filter, but the
        // receiver has no branch for it.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls with whatever service reference is held now; onServiceConnected
        // runs it again once the binding completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persists an expandable playlist unless the manager is already saving or expanding, which
        // would race with this save.
        if (playlistExpandable && !Audio180425_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stops a running cache reconciliation, because the cache service is unbound just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Forces fresh lookups next time and makes progressUpdater return early.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and the blink, then makes sure the time text is not left hidden
        // mid-blink.
        stopRefreshAnimation();
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a track-info fetch still in flight, so its callback does not post work to a
        // finished activity.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }

        // The service reference is dropped only here; unbinding in onStop leaves it set.
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row, the player state and the current track every time
        // the screen pauses.
        saveListIndex();

        retainedForConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the manager's last status decides the step:
        // EXPANDED expands again, SAVED reloads with a maximum age of 86,400,000 ms; any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio180425_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*3600*1000);
            }
        }
    }

    /**
     * Override onActivityResult() method.
     * request - The request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * result - The integer result code returned by the child activity through its setResult().
     * data - An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission.
        switch (request) {
            case 50:
                if (canWriteSettings()) {
                    // If the permission is now granted and a request is pending, flow goes on to
                    // the storage-permission step; otherwise the pending request is dropped.
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                        requestSoundPermission(pendingSoundType, pendingTrackIndex);
                }
                else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes are the GROUP_ID values passed by requestSoundPermission; a grant in
            // grantResults[0] sets the pending track as the matching RingtoneManager type.
            case GROUP_ID_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUP_ID_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_ID_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including ones passed to the base
        // class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Context Menu Handlers
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds nothing for a missing playlist or an invalid position.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The menu item id carries the row position, which onContextItemSelected reads back
            // through getItemId.
            menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony hardware; hasTelephony assumes it is present
        // when no TelephonyManager is available.
        if (ringtoneAllowed && hasTelephony())
            menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Group ids select the action in onContextItemSelected while the item id holds the row; values
     * 1 to 3 also serve as permission request codes.
     */
    static final int GROUP_ID_RINGTONE = 1;
    static final int GROUP_ID_NOTIFICATION = 2;
    static final int GROUP_ID_ALARM = 3;
    static final int GROUP_ID_TRACK_INFO = 6;
    static final int GROUP_ID_SHARE = 4;
    static final int GROUP_ID_PLAY = 14;
    static final int GROUP_ID_PAUSE = 16;
    static final int GROUP_ID_STOP = 17;
    static final int GROUP_ID_RESTART = 18;
    static final int GROUP_ID_PREPARE = 11;
    static final int GROUP_ID_RELEASE = 13;
    static final int GROUP_ID_DELETE = 19;
    static final int GROUP_ID_START = 12;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // -1 means no row, and such items go straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            boolean refreshNeeded = false;
            switch (item.getGroupId()) {
                // Plays the row and logs the play event.
                case GROUP_ID_PLAY:
                    playTrack(position);
                    trackEventName();
                    getString(R.string.Audio180425_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180425");
                    break;

                // Group 15 is handled exactly like GROUP_ID_PLAY.
                case 15:
                    playTrack(position);
                    trackEventName();
                    getString(R.string.Audio180425_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180425");
                    break;

                case GROUP_ID_PAUSE:
                    // Pause and stop act only on the row the service is currently playing from
                    // this same playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_ID_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // If the row is the service's current track it seeks to 0 and resets the cached
                // progress; for any other row only the cached progress is reset, and both cases
                // redraw the list.
                case GROUP_ID_RESTART:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            refreshNeeded = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refreshNeeded = true;
                        }
                    }
                    break;

                // Cancels the row's download through the bound cache service; nothing happens when
                // it isn't bound.
                case GROUP_ID_RELEASE:
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.url);
                        }
                    }
                    break;

                // Deletes directly when the cache service is bound, otherwise sends a DELETE
                // intent carrying the URL.
                case GROUP_ID_DELETE:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(ai.url);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", ai.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Remembers the item and opens progress dialog 3; onPrepareDialog starts the
                // actual fetch.
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            ai.type.isLiveStream();
                            pendingTrackInfoItem = ai;
                            showDialog(3);
                        }
                    }
                    break;

                // Builds the share text for the chosen row, shows a toast when the item or
                // playlist is missing, and starts the send intent only if one was built.
                case GROUP_ID_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                String title = buildNowPlayingText(ai);
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, StationNameResolver.resolve(this, cachedThemeId));

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Only downloadable, non-live items; the third argument is true here and false for
                // GROUP_ID_START, matching the AUTOPLAY extra each fallback intent sends.
                case GROUP_ID_PREPARE:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(ai.url, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", ai.url);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            trackEventName();
                            getString(R.string.Audio180425_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180425");
                        }
                    }
                    break;

                // Same as GROUP_ID_PREPARE but with autoplay off and no analytics event.
                case GROUP_ID_START:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(ai.url, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", ai.url);
                                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // When system settings can't be written, the write-settings screen is requested
                // first; onActivityResult then resumes with requestSoundPermission.
                case GROUP_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestSoundPermission(GROUP_ID_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(GROUP_ID_RINGTONE, position);
                    }
                    break;

                case GROUP_ID_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestSoundPermission(GROUP_ID_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(GROUP_ID_NOTIFICATION, position);
                    }
                    break;

                case GROUP_ID_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestSoundPermission(GROUP_ID_ALARM, position);
                        else
                            requestWriteSettingsPermission(GROUP_ID_ALARM, position);
                    }
                    break;

                // Returns here, so unknown groups skip the list refresh and the handled flag
                // below.
                default:
                    return super.onContextItemSelected(item);
            }

            // Only the restart case sets this flag; it redraws rows whose cached progress changed.
            if (refreshNeeded) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Every group that reaches this point counts as handled, even when its guards let it
            // do nothing.
            handled = true;
        }

        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog result = null;

        Context context = this;
        switch (i) {
            // Inflates the info view once per dialog instance; onPrepareDialog fills it in each
            // time it is shown.
            case 2: { // Full Track Info
                LayoutInflater factory = LayoutInflater.from(context);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Both OK and cancel clear the flag, so onSaveInstanceState no longer
                            // records the dialog as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
                result = builder.create();
                break;
            }

            // Indeterminate progress dialog shown while an info task runs.
            case 3: { // Getting Track Info
                ProgressDialog progressDlg = new ProgressDialog(context);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel stops the running task, drops the pending item and removes the
                        // dialog, so a later showDialog(3) builds a fresh one; with no task
                        // running, cancelling changes nothing here.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;

                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDlg;
                break;
            }

            default:
                result = super.onCreateDialog(i);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set and the
        // view exists.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView == null)
                    return;

                TextView tv;

                // An empty or null title is replaced by the "no title" string, so the title row is
                // never blank.
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }

                // Each optional section (artist, album, year, status, description) shows or hides
                // its heading, divider and text together, depending on whether its value is
                // non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description's
                        // height is known; otherwise scrollTo would be clamped against an
                        // unmeasured view.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item; which task runs depends on the
            // item's type.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // For a live stream, a URL equal to lastBadHtml skips the network and shows empty
                // metadata at once.
                if (item.type.isLiveStream()) {
                    // isNewBadHtml is false only for null or the remembered URL, so every other
                    // stream is queried.
                    if (isNewBadHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(new RemoteTrackInfoTask2.DownloadListener2() {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remember a stream without usable metadata so it isn't queried again
                                lastBadHtml = item.url;
                                // Empty metadata still opens the full dialog, showing the item's
                                // own title and description.
                                showTrackInfo(item, TrackMetadata2.empty());
                            }
                        });
                        trackInfoTaskRef = task;
                        task.execute(item.url);
                    }
                    else {
                        // The stream already failed once, so the dialog opens with empty metadata
                        // without a new request.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else {
                    // Save the item pending track info until we get the information back
                    pendingTrackInfoItem = item;

                    // Create handlers
                    MetadataListener localListener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Start the appropriate task
                    if (item.isAsset()) {
                        // Assets are read through a file descriptor from the asset manager,
                        // relative to the playlist folder when one is set.
                        AssetInfoTask task = new AssetInfoTask(localListener);
                        trackInfoTaskRef = task;
                        try {
                            String filePath = item.url;
                            // For example a folder "audio" and url "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder uses the url as is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                filePath = folder + "/" + filePath;

                            task.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTaskRef = null;

                            // Clear pending track info since error
                            pendingTrackInfoItem = null;

                            // Posted rather than called directly, so the dialog switch happens
                            // after onPrepareDialog returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither live nor assets are read from their URL.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(localListener);
                        trackInfoTaskRef = task;
                        task.execute(item.url);
                    }
                }
            }
            else {
                // With no pending item, dialog 3 is removed on a later turn of the handler instead
                // of while it is being prepared.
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

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Both references are cleared at once, so the progress dialog's cancel handler finds no
        // task to cancel.
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Dialog work is posted to the main handler, since this may be called from a task
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference with the shared empty instance; empty metadata shows
                    // only the item title and clears the status block.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String eol = System.getProperty("line.separator");

                        // With a song title the title becomes the item title, two line breaks, then
                        // the song title.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines joined by the line separator: online or offline, current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // The stream path never fills artist, album or year, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The event label records whether this URL differs from the one remembered as
                    // failing; after onError it matches, so the second label is sent.
                    if (isNewBadHtml(item.url))
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The tag result of the asset and remote tasks: title and description come from the item,
     * artist, album and year from the tags. A null result leaves those three blank.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared at once, like the other overload, so cancelling dialog 3 has nothing left to
        // cancel.
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    // A null result leaves these three fields empty, which hides their sections in
                    // onPrepareDialog.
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
     * Returns true for any URL other than the last failing one; for example with lastBadHtml "u1",
     * "u2" gives true, "u1" gives false, and null gives false.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri == null)
            return false;

        return !uri.equals(lastBadHtml);
    }


    ///////////////////////////////////////////////////////////////////////////
    // View.OnClickListener Interface

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the whole playlist to the service first, so the track index in the intent
            // refers to this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is sent when there is no playlist.
                    audioIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    trackEventName();
                    getString(R.string.Audio180425_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180425");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the local cursor moves and the rows are redrawn.
                boolean playing = isPlayingThisPlaylist();
                if (playing) {
                    // isPlayingThisPlaylist being true guarantees audioService is non-null here.
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                boolean playing = isPlayingThisPlaylist();
                if (playing) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service Support

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; it is read once and kept in
            // audioService.
            final ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service makes the time text blink right away.
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // A service with no playlist or an empty one receives ours; a service already on the
            // same playlist has its instance adopted, so cursor and order changes are seen by both
            // sides.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                else {
                    // After this, playlist and the adapter's list are the service's object, not
                    // the one built in onCreate.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Plays track 0 once a play request waited for the connection.
                if (pendingTrackPlay) {
                    playTrack(0);
                    pendingTrackPlay = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Stored before CacheSyncTask starts, since the task reads owner.cacheService.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache service to save its state under this activity's cache file name.
            cacheService.queueSave("Audio180425_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio180425.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service reference stays set after a disconnect; only the bound flag and
            // cacheWatcher are cleared.
            cacheServiceBound = false;
            cacheWatcher = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Cache Support
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and views the task reads; it must be set before
         * execute, because doInBackground dereferences it.
         */
        Audio180425 owner;

        /**
         * Runs on a worker thread and reads the activity's fields directly; returns a Boolean
         * telling onPostExecute whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] param) {
            boolean refreshNeeded = false;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                if (owner.audioService != null) {
                    // Only compare against the service's current item when it plays this playlist
                    boolean sameAsCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no row
                    // matches as current.
                    AudioItem currentItem = sameAsCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // For each track in the playlist, bring its cache entry in line with the
                    // file on disk and the player's state.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.url;
                            // Decided once per row, before the cache checks, and reused when
                            // mirroring the player state below.
                            boolean isSameAsCurrent = item.isSameTrack(currentItem);

                            // Rows without a cache entry skip the cached-flag and state checks but
                            // can still have the player state mirrored onto them.
                            if (owner.cacheService.contains(filename)) {
                                CacheItem cache = owner.cacheService.getItem(filename);

                                // Clear the cached flag when the local file can't be used
                                if (cache.cached && !(storageReadable && owner.isFilePresent(filename))) {
                                    owner.cacheService.setCached(filename, false);
                                    refreshNeeded = true;
                                }

                                // Restart queued downloads, and stop entries that claim to be
                                // playing although they aren't the current track.
                                CacheItem.CacheState state = cache.state;
                                // Queued downloads restart only while storage is writable and only for
                                // downloadable, non-live items.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.download(item.url, false, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsCurrentPlaylist || !isSameAsCurrent) {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // Mirror the player's state on the current track
                            if (sameAsCurrentPlaylist && isSameAsCurrent) {
                                // The current row takes STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped player leaves its state
                                // unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        refreshNeeded = true;
                                    }
                                    else {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the cached flags are checked against the files
                    // on disk.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.url;
                            if (owner.cacheService.contains(filename)) {
                                CacheItem cache = owner.cacheService.getItem(filename);
                                if (cache.cached && !(storageReadable && owner.isFilePresent(filename))) {
                                    owner.cacheService.setCached(filename, false);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because this AsyncTask is used with raw types.
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Only refresh the list when a cache entry changed
            boolean update = ((Boolean)result).booleanValue();
            // A cancelled task or one that changed nothing leaves the list alone.
            if (isCancelled() || !update)
                return;

            if (owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Current reconciliation task; replaced on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String trackEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indices, such as a missing adapter position, are ignored.
        if (index < 0)
            return;

        // Start playing
        playTrack(index);

        // Track the play track event since it plays in the service.
        trackEventName();
        getString(R.string.Audio180425_activity_title);
        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180425");
    }

    /**
     * Moves the playlist cursor even when nothing can play yet, so the adapter marks the chosen
     * row.
     */
    private void playTrack(int index) {
        // Set the current index in the playlist so we know which row should
        // get marked as selected in the list adapter.

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

        // Get the item and start playing. If the service isn't bound,
        // then bind it, otherwise just update the seek bar.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Playback needs both an item from the adapter and a service reference; otherwise only the
        // cursor moves.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Nulled so the next title update looks the view up again.
            trackTitleView = null;

            // An unbound service is bound with the same intent that started playback; a bound one
            // just refreshes the seek bar.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitleText(String text) {
        // The text is recorded even if the view can't be found, so it survives into
        // onSaveInstanceState.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this very playlist; in every other case play is shown.
        boolean updatePlay = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (updatePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (updatePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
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
                "com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the player's broadcasts into the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for a
                // missing or unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops the blink
                    // and resets progress to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows the play button and starts the blink on the time text.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    // Playing calls updateSeekBar, which resets the maximum and schedules
                    // progressUpdater again.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The seek bar may have been nulled in onStop, so it is looked up again before
                    // it is reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status unless it shows the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                }

                // Every state change redraws the rows so the current-row markers follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                // Progress updates are dropped until updateSeekBar has found the seek bar.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string.
                String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, a new text blanks the title unless the title already shows
                    // no_track (or was never set), in which case the new text is shown.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; a missing message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Adopts the playlists the manager loaded or expanded, re-expands when nothing was loaded, and
     * stops the spinner on an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether the service is playing with this playlist
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the repeat/shuffle modes that we're using now.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the new list in the service and adapter
                Playlist newPlaylist = Audio180425_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves everything unchanged.
                if (newPlaylist != null) {
                    // Save the new playlist in the activity and set the modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Finally, update the adapter
                    refreshList();

                    // Update the indicators
                    Playlist.ShuffleMode newMode = getShuffleMode();
                    updateShuffleIndicator(newMode);
                    Playlist.RepeatMode repeatNewMode = getRepeatMode();
                    updateRepeatIndicator(repeatNewMode);

                    // A freshly loaded list is saved again, with the current modes applied.
                    savePlaylist();

                    // A service that was on this playlist (or on none) gets the new instance.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine whether the service is playing with this playlist
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the repeat/shuffle modes that we're using now.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the new list in the service and adapter
                Playlist newPlaylist = Audio180425_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Save the new playlist in the activity and set the modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Finally, update the adapter
                    refreshList();

                    // Update the indicators
                    Playlist.ShuffleMode newMode = getShuffleMode();
                    updateShuffleIndicator(newMode);
                    Playlist.RepeatMode repeatNewMode = getRepeatMode();
                    updateRepeatIndicator(repeatNewMode);

                    // Unlike the loaded branch, no save happens here, because the expand request
                    // already asked the manager to save; the spinner stops even when the manager
                    // returned no playlist.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Last but not least, stop the refresh animation
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner; the STATUS extra must
                // name a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus mediaStatus = PlaylistStatus.valueOf(status);
                    switch (mediaStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // If the service is playing the same playlist, carry its current track and
    // playback state over to the new playlist, then hand the new one to the service.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new list.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.beginComparison();
            // Callers assign playlist = newPlaylist before calling, so this branch runs when the
            // service holds a different object that equals neither.
            if (!servicePlaylist.equals(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's own index is trusted only if it points at the item the service is
                // playing; otherwise the current item is searched for in the new list.
                int newIndex = servicePlaylist.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Matched first as an item, then by URL; for example a service on item X
                        // at index 3 of the old list gives index 5 if X sits at 5 in the new one.
                        newIndex = newPlaylist.indexOf(currentItem);
                        if (newIndex == -1)
                            newIndex = newPlaylist.indexOfUri(currentItem.url);
                    }
                    else {
                        newIndex = -1;
                    }
                }

                // An index of -1 leaves the new playlist's own current index in place.
                if (newPlaylist.isValidIndex(newIndex))
                    newPlaylist.setCurrentIndex(newIndex);
            }

            // Copy the state if we have a service playlist
            newPlaylist.playerState = audioService.getState();
        }

        // Always hands the new list to the service once both exist, even when the service had no
        // playlist.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners; later calls only
     * swap the playlist, then restore the saved row.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // If the adapter hasn't been created yet, then do it now. Otherwise
        // just notify the adapter that we have a new list.
        if (recyclerView.getAdapter() == null) {
            // Create a new adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180425));
        }
        else {
            // The adapter is always a PlaylistAdapter, since only this method sets it.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the previous position in the list if we have one saved.

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to the row saved by saveListIndex, or to 0 if none was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // If we have a pending track position, then request that
        // it be played.
        if (pendingTrackPlay && playlist != null && audioService != null) {
            // A pending play starts track 0 only when the service is stopped, or paused on another
            // playlist; the request is cleared either way.
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                playTrack(0);
            pendingTrackPlay = false;
        }
    }

    /**
     * Asks the manager to read the saved file; the age limit in milliseconds travels as an extra,
     * and the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.action.LOAD", null, this, Audio180425_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180425_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Builds a trackless playlist with the shared key and current modes, registers it with the
     * manager, and then sends the resource array ids to fill it in.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio180425_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180425/playlist_555936_531164_180425";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist expanderPlaylist = expander.build();
        // Set before the intent starts, so the manager finds the list when it handles EXPAND.
        Audio180425_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180425_track_files);
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180425_track_titles);
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180425_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180425_track_types);

        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180425_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save again.
        expandIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Persists the view position and playback cursor in this activity's private preferences.
     */
    private void saveListIndex() {
        if (layoutManager == null)
            return;

        // -1 (no row fully visible) is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    // Stores the player state name and current index next to the row position;
                    // without a playlist only the position is written.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the activity goes
                // on pausing.
                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        // Publishes the playlist through setCurrentPlaylist before the SAVE intent starts the
        // manager.
        Intent saveIntent = new Intent("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.action.SAVE", null, this, Audio180425_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180425_playlist.json");
        Audio180425_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only when the service exists, this activity has a playlist, and the two count as the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A named preferences file shared by the shuffle and repeat settings, separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins; the playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the local and service playlists, updates the indicator, persists the
     * mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only SHUFFLE reorders; switching to SEQUENTIAL just sets the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        // The service list is shuffled separately unless hasSameOrder reports that it already
        // matches the local order.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null)
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by constant name, which getShuffleMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default name and final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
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
     * Pushes the mode to the service and the local list, then updates the indicator and persists
     * it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Empty or null messages are skipped.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        // One toast is created lazily and reused, so a new message only replaces the text.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor; every other mode resets the icon
     * and tints it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS both end up tinted primaryColor and differ only in their icon; OFF
     * and any other value use the plain icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it has to check which button was pressed;
     * back or touching outside calls onCancel.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        final Context context = this;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(title)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Records the pending request, then either sets the sound at once or asks for storage
     * permission with the type as request code.
     */
    private void requestSoundPermission(int type, final int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;

        // Assume thisActivity is the current activity
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When storage permission is missing, the rationale dialog is shown first if the platform
        // asks for one; otherwise the request goes out directly.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the stored type as request code, which
                                // onRequestPermissionsResult matches against the GROUP_ID cases.
                                ActivityCompat.requestPermissions(Audio180425.this, perms, pendingSoundType);
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the dialog
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission is already held: each GROUP_ID maps to its RingtoneManager type, and the
            // pending request is cleared at once.
            switch (type) {
                case GROUP_ID_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_ID_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ID_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Expects a RingtoneManager type, not a GROUP_ID value.
     */
    private String getSoundTypeName(int type) {
        String name = null;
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
                // Any other type throws, so callers must pass one of the three RingtoneManager
                // constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Assumes telephony is present when the service is unavailable; otherwise checks for a phone
     * type other than NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row; each missing piece shows its own
     * toast.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams can't become system sounds, and a ringtone needs telephony.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Keeps the pending request, then explains the need and on OK opens the system write-settings
     * screen for this package.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        // Request code 50 is the value onActivityResult checks before continuing
                        // the request.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User cancelled the dialog
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the seek bar up again on every call, because onStop nulls it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            // The seek bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && playingThisPlaylist) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The maximum is the service's duration, so progress values sent later are
                    // positions on that same scale.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());

                    int currentTime = audioService.getPosition();
                    // A position of -1 is shown as 0 and "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-per-second refresh only while playing; progressUpdater then
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                    seekBar.setProgress(0);

                // Initialize the seek bar updates
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the drag in either case.
                        if (!fromUser || audioService == null)
                            return;

                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Sets the play/pause buttons from the live playing state.
                updatePlayPauseButtons(playingThisPlaylist && audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Resolves the name through the cache service's path and checks that the file exists; it is
     * false without a cache service or for an empty name.
     */
    private boolean isFilePresent(String name) {
        if (cacheService == null || name == null || name.length() == 0)
            return false;

        return (new File(cacheService.getPath(name))).exists();
    }

    /**
     * With no menu item yet the request is remembered in refreshPending, and onCreateOptionsMenu
     * replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Clears the spinner if the item exists and drops any pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshPending = false;
    }

    /**
     * Each run flips the current-time text between visible and invisible, which makes it blink
     * while paused.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView == null)
                return;

            if (blinkOn)
                timeCurrentView.setVisibility(View.VISIBLE);
            else
                timeCurrentView.setVisibility(View.INVISIBLE);

            // The visibility set is based on the old flag value, so the text alternates on each
            // run.
            blinkOn = !blinkOn;
        }
    });

    /**
     * Joins the title with album, artist and year, appends the URL when sharing is allowed, falls
     * back to the URL when there is no title, and wraps the result in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        // If we have details of the item, describe it; otherwise use an empty title.

        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                boolean showAlbum = (item.album != null && item.album.length() > 0);
                boolean showArtist = (item.artist != null && item.artist.length() > 0);
                boolean showYear = (item.year != null && item.year.length() > 0);
                // For example "Song" with album "LP", artist "Band" and year "1999" gives "Song
                // (LP, Band, 1999)"; with only the artist it gives "Song (Band)".
                if (showAlbum || showArtist || showYear) {
                    trackTitle += " (";
                    if (showAlbum) {
                        trackTitle += item.album;
                        if (showArtist) {
                            trackTitle += ", " + item.artist;
                        }
                        if (showYear) {
                            trackTitle += ", " + item.year;
                        }
                    }
                    else if (showArtist) {
                        trackTitle += item.artist;
                        if (showYear) {
                            trackTitle += ", " + item.year;
                        }
                    }
                    else if (showYear) {
                        trackTitle += item.year;
                    }
                    trackTitle += ")";
                }

                // The URL is added after a space only when the item allows sharing it.
                if (item.shouldShareUrl()) {
                    if (trackTitle.length() > 0)
                        trackTitle = trackTitle + " ";
                    trackTitle = trackTitle + item.url;
                }
            }
            else {
                // With no title the URL stands in, or an empty string if the URL is missing too.
                if (item.url != null && item.url.length() > 0) {
                    trackTitle = item.url;
                }
                else {
                    trackTitle = "";
                }
            }
        }

        // The resulting text is always wrapped in listening_to, even when the track text is empty.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Refreshes the seek position once a second while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int currentTime = audioService.getPosition();
            // A position of -1 shows "0:00".
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTimeText(TimeFormatter.format(currentTime));
            }
            else {
                seekBar.setProgress(currentTime);
                setCurrentTimeText("0:00");
            }

            // Reposts itself only while playing, so the loop ends on pause or stop until
            // updateSeekBar starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
