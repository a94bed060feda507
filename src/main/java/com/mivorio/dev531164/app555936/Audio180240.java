/*
 * Runs an audio player screen: a RecyclerView of playlist rows, transport, shuffle and repeat
 * controls, a seek bar, a track-info dialog and row context menus. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop undoes each step. The playlist is
 * either built in memory from resource arrays or loaded and expanded by
 * Audio180240_PlaylistManager, which returns it through a static field plus a broadcast. The
 * activity's list and the service's list are reconciled through isSamePlaylist, and most UI
 * updates run only while the service holds this playlist. Shuffle and repeat modes persist in
 * SharedPreferences, and the controls read them back from there.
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

public class Audio180240 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    
    /**
     * Holds one row per playlist item. Its adapter is the PlaylistAdapter created in
     * refreshTrackList, and several methods cast getAdapter() back to PlaylistAdapter, so any
     * other adapter type here would break those casts.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackPosition to find the first fully visible row, and by
     * refreshTrackList to scroll back to that row.
     */
    protected LinearLayoutManager listLayoutManager;
    
    /**
     * Changed only when applyThemeColors receives a background other than -1; a -1 keeps the last
     * value.
     */
    private int controlsBackgroundColor;
    
    /**
     * Passed to StationNameResolver.resolve to build the fallback share text when no track text is
     * available; starts at -1.
     */
    int stationIndex = -1;
    /**
     * The activity's own list. onServiceConnected can swap it for the service's instance when both
     * describe the same playlist, and PlaylistManagerReceiver can replace it with the manager's
     * list, so other code should not keep its own references to it.
     */
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex, remembers a ringtone, notification or alarm request (1, 2
     * or 3) while a permission dialog or the system settings screen is open. -1 in either field
     * means nothing is pending, and each outcome path resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It stays non-null
     * after onStop unbinds, so a non-null value does not prove that the connection is live.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and nulls the field, so the register and unregister calls stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache connection opens and cleared in onStop. Context-menu cache actions fall
     * back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private CacheListener cacheHelper;
    private boolean cacheServiceBound;
    /**
     * Started each time the cache service connects. onStop cancels it so the background loop stops
     * reading this activity's fields.
     */
    private CacheCheckTask cacheCheckTask;
    
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
     * ads are enabled.
     */
    private static MivorioActivity.AdHelper dialogHelper = new MivorioActivity.AdHelper();
    
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing. It is saved in
     * instance state, and it is compared with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Set just before the instance is retained across a configuration change, and cleared in
     * onPause.
     */
    private boolean pausedForRetain;
    
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before refreshMenuItem existed.
     * onCreateOptionsMenu starts the spinner once it finds the item, and the flag survives
     * recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
     * item.
     */
    private boolean needRefresh;
    /**
     * A single Toast reused by showToast, so each new message updates the same object instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * True when the track arrays describe a list that the playlist manager must expand. In that
     * case loading, saving and refreshing go through Audio180240_PlaylistManager instead of
     * building the list in memory.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList call starts track 0; onCreate
     * resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    
    /**
     * Placeholder values until applyColorTheme replaces them at the end of onCreate. themeColor
     * tints the active controls, and accentColor tints the shuffle and repeat indicators when they
     * are off.
     */
    private int themeColor = -536870913, accentColor = -536870913;

    /**
     * Content view of dialog 2. It is inflated once in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text shown by the track-info dialog. A null or empty value hides that section, and every one
     * of these fields is saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while dialog 2 should be on screen; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched for dialog 3. It is saved as a parcelable, so a
     * recreated activity still knows that a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and when
     * the activity is destroyed.
     */
    Cancelable pendingTrackInfoTask;
    /**
     * Compared in isNewBadHtml and restored from instance state. It is volatile so that a write on
     * one thread is visible to reads on other threads.
     */
    volatile String lastBadHtml;
    
    /**
     * serviceBound is true from onServiceConnected until onStop. serviceStarting marks a bind
     * already requested, so onStart does not bind again while a request from playTrack or from
     * onStart itself is pending. onStop clears serviceStarting only when serviceBound is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    
    /**
     * These flags gate the ringtone, notification and alarm context-menu entries and their
     * handlers; all three start false.
     */
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    
    private boolean blinkOn = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity. The fetch callbacks use it to run dialog and toast work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flashes the elapsed-time label while playback is paused: each run flips currentTimeView
     * between visible and invisible. It is started on the Paused state and stopped on Preparing,
     * Playing, Stopped and in onStop. Those paths set the label visible again so it is not left
     * hidden.
     */
    private RepeatingTask blinkTimer = new RepeatingTask (new Runnable(){
        @Override
        public void run() {
            // The label may not have been looked up yet; blinkOn toggles only once the label
            // exists.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }});
    
    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * joined by commas, then the URL when the item asks for it. For example, title "Song", artist
     * "A", no album and year "1999" gives "Song (A, 1999)"; with only album "B" it gives "Song
     * (B)". Without a title the URL alone is used, and a null item leaves the inner text empty.
     * The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText (AudioItem item) {
        
        String text = "";
        
        String title = null;
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title never ends in an empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // The URL is separated by a space from any earlier text, for example "Song (A)",
                // then a space, then the URL.
                if (item.shouldShareUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else if ((item.url != null) && (item.url.length() > 0)) {
                // With no title, the URL is used when it is non-empty; otherwise the inner text
                // stays empty.
                text = item.url;
            }
        }
        
        return getString(R.string.listening_to, text);
        
    }

    @Override
    protected final void applyThemeColors (int backgroundColor, int foregroundColor) {
        // -1 means no background was supplied, so the last controls color is kept.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColorTheme(foregroundColor);
    }
    
    /**
     * Receives the player binding. On connect it refreshes the seek bar, resumes blinking if
     * playback is paused, and reconciles the two playlists. If the service already holds a
     * non-empty list that isSamePlaylist with ours, the activity adopts the service's instance so
     * both share one current index and order. If the service holds no list or an empty one, ours
     * is handed over. A different non-empty list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, and the activity calls that
            // object directly.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that was already paused before the bind sends no new Paused broadcast, so
            // blinking starts here.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinkTimer != null)
                    blinkTimer.start();
            if ((playlist != null) && (audioService != null)) {
                Playlist savedPlaylist = audioService.getPlaylist();
                if ((savedPlaylist != null) && (savedPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        playlist = savedPlaylist;
                        // `playerType` 0 and `setShouldResume(false)` make adopting the list a
                        // silent hand-over, not a command to start playing.
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);

                        // Points the adapter at the adopted instance, so the rows read the same
                        // object the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it gets ours without being told
                    // to start playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                }
                // A refresh that wanted playback from the start was waiting for the service; track
                // 0 plays now that the service is connected.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The icons come from the saved preferences rather than from either playlist, matching
            // what onClick and the menus read.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache binding and immediately launches CacheCheckTask. cacheService must be
     * assigned before execute, because the task reads it from the activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueSave("Audio180240_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Audio180240.this;
            cacheCheckTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and the helper are reset here; cacheService keeps its value
            // until onStop clears it.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Rotation of the default display, read near the end of onCreate; it is -1 until then.
     */
    int displayRotation = -1;

    /**
     * Final step of a live-stream info lookup. It clears the pending fetch state at once, then on
     * the handler thread removes the progress dialog, fills the trackInfo fields and shows dialog
     * 2. Artist, album and year are blanked; only the item title, the stream status and the
     * description are filled. Because all view work is posted, a background callback can call this
     * method.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // `TrackMetadata2.empty()` is compared by identity, as the value passed when a
                    // live stream's status is not requested. In that case only the title and
                    // description are shown.
                    if ((metadata == null) || (metadata == TrackMetadata2.empty())){
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Lines are joined with the system line separator. With item title "Radio"
                        // and song title "News", the title becomes "Radio", two separators, then
                        // "News".
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero `online` shows as online; zero shows as offline.
                        String status = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        // Five lines: status, current and unique listeners, peak listeners,
                        // maximum listeners and bit rate, each formatted by its own string
                        // resource.
                        trackInfoShoutcast = status + eol + currentListeners + eol + peakListeners + eol + maxListeners + eol + bitRate;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; onPrepareDialog scrolls to this offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and runs onPrepareDialog every
                    // time. onPrepareDialog copies the fields set above into the views, so the
                    // fields must be assigned before this call.
                    showDialog(2);
                    // Only the analytics label depends on isNewBadHtml; the dialog is shown either
                    // way.
                    if (isNewBadHtml(item.url)) {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }});
        }
    }
    
    /**
     * Applies a shuffle mode to both the activity's list and the service's list, then updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the optional message. Later toggles read
     * the stored preference, so without the save the next tap would pick the wrong mode. commit
     * writes synchronously.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String message) {

        // Playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Entering SHUFFLE reorders the list immediately; switching back to SEQUENTIAL only
            // changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Service
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list already has the same order as ours, the second shuffle
                // is skipped so the service keeps the order just produced. This includes the case
                // where both are one object after onServiceConnected.
                boolean needShuffle = true;
                if (playlist != null) {
                    if (pl.hasSameOrder(playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is already set and only tints it with themeColor. SEQUENTIAL
     * and any other value reset the shuffle drawable and tint it with accentColor.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat drawable in accentColor. ONE_TRACK switches to
     * the repeat-one drawable, and ALL_TRACKS back to the plain one, both tinted with themeColor.
     */
    private void updateRepeatIcon (Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode through the service's setter and through the activity list's field. It
     * then updates the icon and persists the mode under REPEAT_MODE, which getSavedRepeatMode and
     * the repeat button read back.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {

        // Service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * One listener serves both OK and Cancel, so it must tell them apart by the `which` argument.
     * The cancel listener covers dismissals that press neither button.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
        setPositiveButton(android.R.string.ok, listener).
        setNegativeButton(android.R.string.cancel, listener).
        setOnCancelListener(cancelListener).
        create().show();
        
    }
    
    /**
     * Shows Pause only when playback is reported and the service's list is this activity's
     * playlist; otherwise Play is shown. The buttons are looked up lazily because their fields may
     * still be null.
     */
    private void updatePlayPauseButtons (boolean isPlaying) {
        
        boolean showPause = false;
        if (isPlaying) {
            showPause = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when no cache service is given or the URI is null or empty.
     */
    private boolean cachedFileExists (AudioCacheService service, String uri) {
        // Otherwise asks the service for the local path of the URI and checks that the file exists
        // on disk.
        return ((service != null) && (uri != null) && (uri.length() > 0) && new File(service.getPath(uri)).exists());
    }

    /**
     * True for any non-null URI that differs from lastBadHtml, including when lastBadHtml is null;
     * false for a null URI. The result decides whether a live stream's status is requested and
     * which analytics label showTrackInfo logs.
     */
    private boolean isNewBadHtml (String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Null and empty messages are ignored. The Toast is created once with empty text, then gets
     * each new message.
     */
    private void showToast (String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Applies a sound once storage-write permission is held. The request is stored first so that
     * the dialog listeners and onRequestPermissionsResult can finish it. If permission is missing
     * and a rationale is due, a confirm dialog asks first; otherwise the system prompt appears
     * directly. soundType doubles as the permission request code, which onRequestPermissionsResult
     * maps back to a RingtoneManager type.
     */
    private void setSoundWithPermission (int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE : {
                                // Uses the stored pendingSoundType as the request code, the same
                                // value this method received.
                                ActivityCompat.requestPermissions(Audio180240.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE : {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default : {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                        }
                    }};
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale is needed, so permission is requested at once with soundType as the
                // request code.
                ActivityCompat.requestPermissions(Audio180240.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // The request type is the context menu group: 1 ringtone, 2 notification, 3 alarm
            switch (soundType) {
                case 1 : {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2 : {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3 : {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request is finished, so nothing stays pending for onActivityResult or
            // onRequestPermissionsResult.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then asks through a confirm dialog to open the system write-settings
     * screen for this package. That screen returns through onActivityResult with request code 50,
     * which re-enters setSoundWithPermission if access was granted. Declining or cancelling clears
     * the pending request.
     */
    private void requestWriteSettingsPermission (int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE : {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE : {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default : {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                }
            }};
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before API level M there is no per-app write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings () {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Looks the label up lazily and skips the update when the layout lacks it.
     */
    private void setTotalTimeText (String timeCode) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeCode);
        }
    }

    /**
     * Derives themeColor from the argument or from the toolbar theme, and accentColor as that
     * theme's inactive variant of themeColor. It tints the transport buttons, the title and the
     * time labels with themeColor, and the shuffle and repeat indicators with accentColor.
     * updateShuffleIcon and updateRepeatIcon later re-tint those two indicators according to the
     * mode.
     */
    private void applyColorTheme (int color) {

        // -1 means the color is taken from the toolbar theme
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme, themeColor keeps its previous value.
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = color;
        }
        // accentColor falls back to themeColor when the layout has no toolbar theme attribute.
        accentColor = themeColor;

        int accentThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, accentThemeId), themeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(themeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

    }

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid row with an
     * item, not a live stream, and for ringtones a device with telephony. Each failure shows a
     * long toast naming the problem. On success it starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type, and the result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound (int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Intent intent;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(Audio180240.this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        // Reached only for ringtones on devices whose TelephonyManager reports no
                        // phone type; notification and alarm sounds still go through.
                        Toast.makeText(Audio180240.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(Audio180240.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio180240.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio180240.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(Audio180240.this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    private void setCurrentTimeText (String timeCode) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCode);
        }
    }
    
    /**
     * statusText is updated even when the view is missing, so instance state and later comparisons
     * stay current.
     */
    private void setTrackTitleText (String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes trackIndex the current index, then, if the adapter has an item at that position and
     * the service exists, hands the playlist to the service and sends a play intent carrying the
     * index. The playlist's current index changes even when no intent is sent.
     */
    private void playTrack (int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = null;
        if (adapter != null) {
            clickedItem = adapter.getItem(trackIndex);
        }
        if ((clickedItem != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setShouldResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio180240.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // updateSeekBar refreshes the title only while trackTitleView is null, so clearing it
            // makes the next update show the new track's text.
            trackTitleView = null;     // So it gets a new value
            
            // Bind to the audio service
            if (!serviceBound) {
                // serviceStarting stops onStart from issuing a second bind before the connection
                // arrives. Binding with the play intent also creates the service if needed.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the seek bar, buttons and title are refreshed immediately.
                updateSeekBar();
            }
            
        }
        
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three RingtoneManager constants.
     */
    private String getSoundTypeName (int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return typeName;
    }
    
    /**
     * Returns "audio_event": the string "Audio" lower-cased, plus "_event".
     */
    private static String getAnalyticsEventName () {
        
        return "Audio".toLowerCase() + "_event";
        
    }
    
    @Override
    public final String[] getActivityClasses () {

        return getResources().getStringArray(R.array.activity_000_classes);

    }
    
    /**
     * Row taps arrive from PlaylistAdapter. Negative positions are ignored; any other position
     * starts that track and logs a Play event.
     */
    @Override
    public final void onItemClick (int position) {
        
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getString(R.string.Audio180240_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180240");
        }
        
    }

    @Override
    protected final void setContentLayout () {
        
        setContentView(R.layout.audio_main);

    }
    
    @Override
    protected final boolean shouldShowAds () {

        // The answer comes from the shared static helper, queried with "none".
        return dialogHelper.isEnabled(this, "none");

    }

    @Override
    protected final String getActivityType () {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle () {
        return getString(R.string.Audio180240_activity_title);
    }
    
    /**
     * After the write-settings screen (request 50) returns, a granted access continues to the
     * storage-permission step for the stored request, and a denial drops it. The result code is
     * ignored; only canWriteSettings decides. Every request code, including 50, also reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled dialog or an earlier outcome resets
                // them to -1.
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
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
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index, or index 0 without a playlist; Pause and Stop send service intents. Previous and Next
     * go to the service only while it plays this playlist; otherwise they move the local current
     * row and redraw the list. Shuffle toggles against the saved mode, and Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick (View view) {
        
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Start/Resume playing the track
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio180240.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getString(R.string.Audio180240_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180240");
                }
            } else if (viewId == R.id.pause) {
                // Pause while playing the track
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio180240.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop playing the track
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio180240.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingPlaylist returns true only with a non-null audioService, so the service
                // calls below are covered.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio180240.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Nothing is played here; only the playlist's current index changes before the
                    // rows are redrawn.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio180240.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio180240.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance (Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio180240.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any saved mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // The saved value, not the playlist field, decides the next mode; for example, a
                // saved ONE_TRACK becomes ALL_TRACKS.
                switch (repeatMode) {
                    case OFF: {
                        // Changing to Single track mode
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        // Changing to All tracks mode
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        // Changing to Off mode
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                }
            }
        }
        
    }

    /**
     * Inflates the controls stub, wires the buttons, prepares the list and restores the track-info
     * and menu state, then decides how the playlist arrives. With no manager job running, an
     * expandable list is loaded through the manager, and a plain list is built in memory from the
     * resource arrays. With a job running, the activity waits for the job's broadcast. It ends by
     * setting the volume stream, showing the banner, reading the display rotation and applying the
     * default colors.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Audio180240_activity_title);
        
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);           // so we can call findViewById later with the same ID as the ViewStub
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);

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
        
        ImageButton buttonRef = (ImageButton) findViewById(R.id.prev);
        if (buttonRef != null) {
            buttonRef.setOnClickListener(this);
        }
        buttonRef = (ImageButton) findViewById(R.id.next);
        if (buttonRef != null) {
            buttonRef.setOnClickListener(this);
        }
        
        ImageButton buttonRef2 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonRef2 != null) {
            buttonRef2.setOnClickListener(this);
        }
        ImageButton buttonRef3 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRef3 != null) {
            buttonRef3.setOnClickListener(this);
        }
        
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);
        
        // Restore other state
        boolean haveMetadataItem = false;
        if (savedInstanceState != null) {
            // Each value restored here was written by onSaveInstanceState under the same key.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was in progress or the info dialog was open before recreation.
            haveMetadataItem = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title before the service reconnects keeps the last text on screen.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared before the load paths below run, since refreshTrackList acts on this flag.
        pendingPlaylistRefresh = false;

        // See if the PlaylistManager is (about to be) loading or expanding a playlist file
        if (!Audio180240_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decided from the track type and file arrays. The result also controls saving in
            // onStop and reloading in onRestart.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180240_track_types, R.array.Audio180240_track_files);
            if (playlistExpandable) {

                needRefresh = true;
                // With no info dialog pending, the manager is asked for a saved file at most one
                // day old; otherwise the maximum age is 0. For example, a cold start passes
                // DateUtils.DAY_IN_MILLIS, while recreation with dialog 2 open passes 0.
                boolean suppressLoadError = (!showingTrackInfo && !haveMetadataItem);
                startPlaylistLoad(suppressLoadError ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {

                // Load directly into memory
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same key, so both paths build the playlist under one
                // identity.
                expander.key = "Audio180240/playlist_555936_531164_180240";
                expander = expander.withTracks(this,
                        R.array.Audio180240_track_files,
                        R.array.Audio180240_track_titles,
                        R.array.Audio180240_track_descriptions,
                        R.array.Audio180240_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                // The built list carries the saved shuffle and repeat modes and this class name
                // before refreshTrackList attaches it to the adapter.
                playlist = expander.build();
                
                refreshTrackList();
                
            }

        } else {

            // On recreation the restored flags are kept; only a fresh start recomputes them,
            // setting needRefresh and playlistExpandable to the same value.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180240_track_types, R.array.Audio180240_track_files);
            }

            // While the manager expands, the refresh spinner is requested; it waits in
            // startProgressWhenReady if the menu does not exist yet.
            if (Audio180240_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }

        }

        // By default, volume keys should adjust the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The banner is placed into contentAdLayout through AdManager.
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, buttonLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs after the controls are inflated, so the tints land on real views.
        applyColorTheme(-1);
        
    }
    
    /**
     * Creates the two managed dialogs. Dialog 2 inflates the track-info layout into trackInfoView
     * and clears showingTrackInfo on OK or cancel; its contents are filled later in
     * onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel stops the pending
     * fetch and removes the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog (int dialogId) {
        
        Dialog dialog;
        
        switch (dialogId) {
            
            case 2: { // Track info
                
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }})
                .create();
                break;
            }
            case 3: { // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the dialog rather than dismissing it drops the managed
                            // instance, so the next showDialog(3) builds a fresh one.
                            removeDialog(3);
                        }
                    }});
                break;
                
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        
        return dialog;
        
    }
    
    /**
     * Inflates the options menu, pins the share item as an icon or removes it, and keeps the
     * refresh item only when needRefresh is set, storing that item for the spinner. A spinner
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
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
        
        // 'Refresh list' menu item
        if (needRefresh) {
            MenuItem item = menu.findItem(R.id.refresh);
            refreshMenuItem = item;
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass helper receives the same inflater and menu and supplies the return value.
        return super.createOptionsMenu(inflater, menu);
        
    }

    @Override
    protected void onDestroy () {
        
        super.onDestroy();
        
        // Cancels any pending track-info fetch and drops the service reference; the service was
        // already unbound in onStop.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        
    }
    
    /**
     * Handles the options items. The shuffle items leave consumed false, so the superclass also
     * sees them, and the repeat items act only when a playlist exists. Share builds its text from
     * the service's now-playing text and URL, then from the local current item, then from the
     * station name. Refresh saves the list position and re-expands the playlist through the
     * manager.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        
        boolean consumed = false;
        
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio180240.this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            case R.id.share: {
                String message = "";
                // The service's text is used while the service has a prepared track, except when
                // that text is the no_track placeholder.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String statusText = audioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, statusText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.shouldShareUrl())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // No prepared track, so the locally selected row is described; a current index
                    // of -1 means no row is selected.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Still empty, so the text falls back to the station name from
                // StationNameResolver.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNameResolver.resolve(Audio180240.this, stationIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                consumed = true;
                break;
            }
            case R.id.refresh: {

                // Saving first lets refreshTrackList scroll back to the same rows once the
                // expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio180240_activity_title);
                AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180240");
                AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
                consumed = true;
                break;

            }

            case R.id.goto_current_track: {
                // Delegates to PlaylistAdapter's static helper, passing the layout manager that
                // owns the scroll position.
                PlaylistAdapter.scrollToCurrentTrack(Audio180240.this, isPlayingPlaylist(), audioService, listLayoutManager);
                consumed = true;
                break;
            }

        }
        
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        
        return consumed;
    }
    
    /**
     * Persists the list scroll position and track state each time the activity leaves the
     * foreground, and clears the retain flag.
     */
    @Override
    protected void onPause () {

        super.onPause();

        savePlaybackPosition();

        pausedForRetain = false;

    }

    /**
     * Refreshes managed dialogs before each display. Dialog 2 copies the trackInfo fields into its
     * views, hiding each heading, divider and text whose value is empty. Dialog 3 starts the fetch
     * for pendingTrackInfoItem: stream status for live streams, file tags for assets or remote
     * files. The outcomes end in dialog 2 or an error toast, with dialog 3 removed.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {

            case 2: { // Track info

                // Skipped unless the dialog is meant to be shown and its view exists.
                if ((showingTrackInfo) && (trackInfoView != null)){

                    boolean haveData;

                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the track_has_no_title string instead of hiding the
                        // row.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream status and description all follow this pattern:
                    // heading, divider line and text are shown together, or all three are set to
                    // GONE.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    haveData = false;
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        haveData = true;
                    }
                    if (haveData) {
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
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, so it runs after
                            // the newly set text has been laid out.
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
                break;

            }

            case 3: { // Getting track info

                AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    // A live stream's status is requested only when isNewBadHtml accepts its URL;
                    // otherwise the dialog opens at once with the title and description. Other
                    // items have their file tags read.
                    if (item.type.isLiveStream()) {
                        // Live streams: ask the stream server for its status
                        if (isNewBadHtml(item.url)) {
                            final AudioItem pendingItem = item;
                            pendingTrackInfoItem = pendingItem;
                            // Results may arrive off the main thread. Success goes through
                            // showTrackInfo, which posts its work, and errors post their own
                            // toast.
                            RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(new RemoteTrackInfoTask2.DownloadListener2() {
                                @Override
                                public void onTrackInfoLoaded(final TrackMetadata2 metadata) {
                                    Audio180240.this.showTrackInfo(pendingItem, metadata);
                                }
                                @Override
                                public void onError(final String url, final int code) {
                                    pendingTrackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String message;
                                                // A network error names the item in the message; any
                                                // other code gets the generic error text.
                                                if (code == RemoteTrackInfoTask2.ERROR_NETWORK) {
                                                    message = getString(R.string.cannot_connect_to_address, pendingItem.title);
                                                } else {
                                                    message = getString(R.string.error_getting_track_info);
                                                }
                                                Toast.makeText(Audio180240.this, message, Toast.LENGTH_LONG).show();
                                                removeDialog(3);
                                            }});
                                    }
                                }});
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo (item, TrackMetadata2.empty());
                        }
                    } else {
                        // Files are read for their own tags, and the callback fills the artist,
                        // album and year that the stream path leaves blank.
                        final AudioItem pendingItem = item;
                        pendingTrackInfoItem = pendingItem;
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded (final TrackMetadata metadata) {
                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (metadata != null) {
                                    // The file's own tags: a blank tag title keeps the item's title.
                                    removeDialog(3);
                                    trackInfoTitle = metadata.title.length() > 0 ? metadata.title : pendingItem.title;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoYear = metadata.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                                } else if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String message = getString(R.string.error_getting_track_info);
                                            Toast.makeText(Audio180240.this, message, Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }});
                                }
                            }};
                        // Assets are opened through the AssetManager, prefixed by the playlist
                        // folder; anything else is fetched by its URL.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTrackInfoTask = assetTask;
                            try {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "music" and URL "a.mp3" open "music/a.mp3";
                                // a null or empty folder leaves the URL unchanged.
                                if ((folder != null) && (!"".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd runs on this thread before the task starts, so a missing
                                // asset is caught right here instead of inside the task.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only the file-name part of the URL appears in the
                                            // not-found message.
                                            String message = getString(R.string.file_not_found, new File(pendingItem.url).getName());
                                            Toast.makeText(Audio180240.this, message, Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }});
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item to look up, for example after a restore without the parcelable,
                    // the error is reported and the progress dialog removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.error_getting_track_info);
                                Toast.makeText(Audio180240.this, message, Toast.LENGTH_LONG).show();
                                removeDialog(3);
                            }});
                    }
                    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;

            }

        }

    }
    
    /**
     * Checks the radio item that matches each saved mode every time the menu opens, so the
     * submenus reflect changes made with the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        
        MenuItem midItem = menu.findItem(R.id.shuffle_mode);
        if (midItem != null) {
            SubMenu midSubMenu = midItem.getSubMenu();
            if (midSubMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = midSubMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        
        midItem = menu.findItem(R.id.repeat_mode);
        if (midItem != null) {
            SubMenu midSubMenu = midItem.getSubMenu();
            if (midSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    // Unknown repeat values check the Off item.
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatModeItem = midSubMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
        
    }

    /**
     * Only expandable playlists react. On return to the activity, an EXPANDED status triggers a
     * fresh expansion, and a SAVED status reloads the saved file if it is at most one day old. Ads
     * are refreshed under the same condition.
     */
    @Override
    protected void onRestart () {
        
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio180240_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);

            }
        }
        
    }
    
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        
        super.onRestoreInstanceState(savedInstanceState);
        
    }

    @Override
    protected void onResume () {
        
        super.onResume();
        
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
        
    }
    
    /**
     * Writes the track-info, menu and title state that onCreate restores. The dialog's scroll
     * offset is read from the live view only while the dialog is showing; otherwise the key is
     * omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        
        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingTrackInfoItem != null) {
            // Saved only while a lookup is pending, so a null on restore means no lookup was
            // running.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)){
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    /**
     * Reads the player type, binds the player unless a bind is active or pending, always binds the
     * cache service, registers the three receivers and refreshes the seek bar. onStop undoes each
     * of these steps.
     */
    @Override
    protected void onStart () {
        
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action with player type 0, bound with BIND_AUTO_CREATE, creates the
            // service if needed; playerConnection handles the connection.
            Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, Audio180240.this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, and onStop unbinds it unconditionally, so these two calls must
        // stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs with whatever service reference remains from an earlier connection, before the new
        // bind completes; onServiceConnected refreshes again.
        updateSeekBar();

    }
    
    /**
     * Undoes onStart. It saves the playlist file when no manager job will, cancels the cache scan,
     * unbinds both services, unregisters the receivers, forgets the cached views, and stops the
     * spinner and the blinking.
     */
    @Override
    protected void onStop () {

        super.onStop();

        // Only expandable playlists are written, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && (!Audio180240_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Handle the service requests
        if (serviceBound) {
            // Both flags reset together after unbinding, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // These views are looked up again after the next start, and a null trackTitleView makes
        // updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Blinking may have left the label invisible, so it is set visible again.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Means that the service holds a list that isSamePlaylist with ours, not that audio is
     * playing; it does not check the player state. A true result also implies audioService is
     * non-null.
     */
    private boolean isPlayingPlaylist () {

        boolean isPlaying = false;

        if ((audioService != null) && (playlist != null)) {

            Playlist playingList = audioService.getPlaylist();

            isPlaying = playlist.isSamePlaylist(playingList);

        }

        return isPlaying;

    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * manager at all, the answer is true.
     */
    private boolean hasTelephony () {

        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;

    }
    
    /**
     * Saves into the activity's private preferences the first fully visible row (0 when no row is
     * fully visible) and, with a playlist, its player state name and current index.
     * refreshTrackList reads listIndex back to restore the scroll position.
     */
    private void savePlaybackPosition () {
        
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt ("listIndex", index);
                    if (playlist != null) {
                        editor.putString ("playerState", playlist.playerState.name());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
        
    }
    
    /**
     * One named file holds both the shuffle mode and the repeat mode, under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences () {
        return this.getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent. Enum.valueOf throws
     * IllegalArgumentException for a name that is not a constant, so the fallback chain below
     * (playlist, then service, then OFF) runs only when no preferences object was returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            savedRepeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode () {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            savedShuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedShuffleMode == null) {
            if (playlist != null) {
                savedShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedShuffleMode = audioService.getShuffleMode();
            } else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    /**
     * The intent carries only the action and the file name. The list itself travels through the
     * manager's static setCurrentPlaylist, which is set before the service starts.
     */
    private void savePlaylistFile () {

        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.action.SAVE", null, Audio180240.this, Audio180240_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180240_playlist.json");
        Audio180240_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Builds a row's context menu. Each menu item's id is the row position and its group id is the
     * action, which onContextItemSelected decodes. Nothing is added for an invalid position, and
     * track info is offered only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }

            // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone entry is also hidden on devices without telephony, matching the
                // check in setTrackAsSound.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Decodes a context action: the item id carries the track index and the group id the action.
     * Groups 1 to 3 need write-settings access first, then storage permission; group 4 shares the
     * chosen row's text; group 6 opens the info lookup; groups 11 to 19 drive the cache and
     * playback for that row. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled;
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1 : { // Ringtone
                    // The enabled flag is checked again here; the item counts as handled even when
                    // the action is disabled.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            // Without write-settings access the settings screen comes first, and
                            // the request resumes in onActivityResult.
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 2 : { // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 3 : { // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 4 : { // Share
                    if (shareEnabled) {
                        String message = null;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // Shares the selected row, which need not be the one playing.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationNameResolver.resolve(Audio180240.this, stationIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio180240.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio180240.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the item is stored here; showDialog(3) runs onPrepareDialog,
                            // which starts the fetch for it.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 19 : { // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // With the service bound it is called directly; otherwise a DELETE
                            // intent carrying the URI starts the cache service.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 12 : { // Download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are queued, with autoplay off both in
                        // the direct call and in the AUTOPLAY extra.
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 11 : { // Download to cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same as group 12 but with autoplay requested, and the tap is logged as a
                        // Play event.
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getString(R.string.Audio180240_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180240");
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 13 : { // Cancel download
                    // Acts only while the cache service is bound.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    isHandled = true;
                    break;
                }
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15: { // Play
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getString(R.string.Audio180240_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180240");
                    isHandled = true;
                    break;
                }
                case 18: { // Reset progress
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateList = false;
                        // For the track the service is on in this playlist, the service also seeks
                        // to 0 with shouldResume cleared; for other rows only the cached progress
                        // is reset. The list is redrawn only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updateList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 16: { // Pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the row is this playlist's current track in
                        // the service; other rows are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio180240.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 17: { // Stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setShouldResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio180240.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    isHandled = true;
                    break;
                }
                default : {
                    // Unknown groups return the superclass result directly, without going through
                    // isHandled.
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            isHandled = super.onContextItemSelected(item);
        }
        return isHandled;
    }

    /**
     * The request code is the sound type from setSoundWithPermission: 1 ringtone, 2 notification,
     * 3 alarm. A grant applies that sound to pendingTrackIndex, and a denial or an empty result
     * does nothing. The pending state is cleared after every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 : {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 : {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 : {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the manager's current list with
     * the saved modes, sync it with the service, redraw the rows and re-tint the icons; LOADED
     * also saves the file again and resumes blinking. NOT_LOADED starts an expansion from the
     * resource arrays, and an ERROR with status ERROR_EXPANDING stops the spinner. SAVED leaves
     * everything as it is.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();
            boolean playbackComparesWithPlaylist = true;
            if ("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only hand the new playlist to the service if it has none or is playing this one
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // This condition also covers a null service, so the setPlaylist call below
                    // never runs on null.
                    playbackComparesWithPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist freshPlaylist = Audio180240_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {

                    // The manager's static list replaces ours, and the saved modes override
                    // whatever modes it carried.
                    playlist = freshPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist runs before the adapter update, so the current index already
                    // follows the service's track when the rows are drawn.
                    syncPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Persists the freshly loaded list through the manager.
                    savePlaylistFile();

                    if (playbackComparesWithPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                }

            } else if ("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file, so the playlist is rebuilt from the resource arrays, and
                // the spinner starts.
                expandPlaylist();

            } else if ("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Only hand the new playlist to the service if it has none or is playing this one
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playbackComparesWithPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist freshPlaylist = Audio180240_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {

                    playlist = freshPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playbackComparesWithPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                }

                // Stopped even when the manager returned no list.
                stopRefreshSpinner();

            } else if (!"com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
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
     * Mirrors player broadcasts in the control bar. Every broadcast is ignored unless the service
     * plays this playlist, so another list's playback does not move these controls. State changes
     * update the buttons, seek bar, blinking and title, then redraw the rows; position,
     * now-playing text and error broadcasts update the seek bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            
            String action = intent.getAction();
            if (isPlayingPlaylist()) {

                if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
                    // Update UI in response to player state change

                    String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; valueOf throws otherwise.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState) {
                        // A new track is loading: show its title and the Pause button, stop
                        // blinking, and reset the seek bar and the elapsed time to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // updateSeekBar sets the maximum and schedules progressRunnable while
                            // the service is playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }
                        // Paused shows the Play button and starts flashing the elapsed time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Stopped: {
                            // Stopped can arrive after onStop cleared seekBar, so the bar is
                            // looked up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is blanked unless it already shows the no_track text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                    }
                    // Every state change redraws the rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {

                    // Position updates are dropped until updateSeekBar has found the bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String title = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text while the service is stopped
                    // blanks the title, unless the title shows no_track at that moment, in which
                    // case the new text is shown.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                    title = "";
                                }
                            }
                        }
                    }
                    setTrackTitleText(title);

                } else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {

                    // The error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }

        }

    }

    /**
     * Asks the manager to load the saved playlist file, forwarding the maximum age as given; the
     * outcome comes back through PlaylistManagerReceiver.
     */
    private void startPlaylistLoad (long expiryMillis) {

        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.action.LOAD", null, Audio180240.this, Audio180240_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180240_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        startService(intent);

    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The expander built here
     * carries the key, modes and class name but no tracks; it is published through
     * setCurrentPlaylist, and the track resource ids travel as extras. The manager is told to save
     * after expanding, and the spinner runs until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist () {

        Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180240_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180240/playlist_555936_531164_180240";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();

        Audio180240_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180240_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180240_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180240_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180240_track_types);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180240_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();

    }

    /**
     * Attaches the list to the RecyclerView, creating the PlaylistAdapter on first use and
     * swapping its playlist afterwards, then scrolls to the saved listIndex. With
     * pendingPlaylistRefresh set, a playlist and a service present, track 0 starts when the
     * service is stopped or is paused on another list, and the flag is cleared.
     */
    private void refreshTrackList () {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180240));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(index);
                }
            }

            if ((pendingPlaylistRefresh) && (playlist != null) && (audioService != null)) {
                boolean playingMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this same list keeps its place instead of
                // jumping to track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !playingMatch)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }

        }

    }

    /**
     * Aligns a new list with the service before handing it over. If the service holds a different
     * playlist, the method returns without changes. If the service's list is not equal but
     * isSamePlaylist, the new list's current index moves to the service's track. The player state
     * is then copied and the service gets the list; with no list in the service, the new one is
     * handed over directly.
     */
    private void syncPlaylist (Playlist list) {

        if ((audioService != null) && (list != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    // Keep the track the service is on as the current one
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if its item is the same track the
                    // service reports; otherwise the new list is searched by item, then by URL.
                    // For example, a service on "b.mp3" whose file now sits at row 3 of the new
                    // list makes row 3 current.
                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // untouched.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 0;
        }

    }

    /**
     * Swaps the refresh item for the progress layout. Before the menu exists refreshMenuItem is
     * null, so the request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void stopRefreshSpinner () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the bar up again and enables it only while the service plays this playlist. With a
     * prepared track it sets the maximum to the duration, shows the position and the total time
     * (0:00 when the service reports -1), and starts the once-a-second progress updates while
     * playing. It also attaches the drag listener and syncs the Play and Pause buttons.
     */
    private void updateSeekBar () {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is refreshed only while the cached view is null, which playTrack
                    // and onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Duration is read again for the total-time label; -1 shows 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressRunnable reschedules itself for as long as the service keeps
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromTrackingTouch) {
                        // Only user drags seek; programmatic setProgress calls report fromUser as
                        // false and are ignored. A drag while another list is playing updates the
                        // label without seeking.
                        if (fromTrackingTouch) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    }
    
    /**
     * Polls the service position every 1000 ms, updating the bar and the label and showing 0:00
     * for -1. It reschedules itself only while playing, so the chain ends when playback stops or
     * when seekBar is null, which onStop sets.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background scan that reconciles the cache service with the playlist. For each row in the
     * cache, it clears the cached flag when storage is unreadable or the file is gone. With a
     * player present it also restarts QUEUED downloads when storage is writable, turns stale
     * PLAYING or STREAMING entries into STOPPED, and writes the live state of the current track.
     * It returns whether anything changed, so onPostExecute can redraw.
     */
    final class CacheCheckTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; the background thread reads this activity's
         * fields through it.
         */
        Audio180240 activity;

        @Override
        protected Object doInBackground (Object[] objects) {

            boolean haveChanges = false;
            final AudioCacheService cache = activity.cacheService;

            if ((activity.playlist != null) && (cache != null)) {
                boolean allowDelete = NetworkUtils.isStorageReadable();
                boolean allowCache = NetworkUtils.isStorageWritable();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service plays this list;
                    // otherwise AudioItem.empty() is what each row is compared with.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked on each row, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // For example, with storage unreadable (allowDelete false) every
                                // cached entry is marked uncached, whether or not its file exists.
                                if ((cacheItem.cached) && !(allowDelete && activity.cachedFileExists(cache, uri))) {
                                    cache.setCached(uri, false);
                                    haveChanges = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Resuming a QUEUED download needs writable storage and a
                                // downloadable, non-live item.
                                if ((allowCache) && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        cache.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // Stop 'playing' and 'streaming' when we aren't playing/streaming the track
                                    if ((!isPlaying) || (!isCurrentItem)) {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        haveChanges = true;
                                    }
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves the entry
                            // as it is.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        haveChanges = true;
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        haveChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    haveChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the cached flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if ((cacheItem.cached) && !(allowDelete && activity.cachedFileExists(cache, uri))) {
                                    cache.setCached(uri, false);
                                    haveChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheRef = activity.cacheService;
            }

            // Boxed because the task is raw-typed and returns Object.
            return new Boolean(haveChanges);

        }

        @Override
        protected void onCancelled () {
        }

        @Override
        protected void onPostExecute (Object o) {

            Boolean haveChanges = (Boolean) o;
            // A cancelled task skips the redraw; onStop may have cancelled it.
            if (!isCancelled()) {
                if (haveChanges) {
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
    
}
