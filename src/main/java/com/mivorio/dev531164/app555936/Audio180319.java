/*
 * Shows one playlist screen that lists audio tracks, drives a bound playback service and a bound
 * cache service, and keeps both in step with its own Playlist. The playlist is either built
 * straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio180319_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * onStart binds the two services and registers three receivers, and onStop unbinds and unregisters
 * them. Player state flows back through AudioServiceReceiver broadcasts and a once-a-second
 * progress runnable, which update the seek bar, time labels, title and play/pause buttons. Shuffle
 * and repeat modes are stored in shared preferences and applied to both the local and the service
 * playlist, while context menu groups lead to tone setting, sharing, cache actions and a
 * two-dialog track info flow.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

public class Audio180319
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean defaultEnabled = true;
  /**
   * Static, so every instance of this activity shares it; shouldShowAds asks it whether ads are
   * enabled for the "none" key.
   */
  private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
  /**
   * Last background colour other than -1 passed to applyThemeColors; it is applied to the
   * music_controls layout.
   */
  private int backgroundColor;
  /**
   * Text most recently given to setTrackTitle, kept even when the title view is missing. It is
   * saved as StatusText, restored in onCreate, and compared with the no_track string so that a
   * stop blanks a real title but leaves the no_track text alone.
   */
  private String statusText;
  /**
   * Playback service taken from the binder in onServiceConnected. onServiceDisconnected and onStop
   * leave it set and only onDestroy clears it, so callers null-check it and use
   * isPlayingThisPlaylist before acting on its playlist.
   */
  private AudioService audioService;
  /**
   * Receiver for player broadcasts; non-null while it is registered, between onStart and onStop.
   */
  private AudioServiceReceiver serviceReceiver;
  private boolean cacheBound;
  /**
   * Cache service from cachePlaybackConnection. CacheSyncTask and the download, delete and
   * progress context actions call it directly when set, and the download and delete actions send
   * an intent to AudioCacheService when it is not.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver broadcastReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Reconcile task started on each cache connection and cancelled in onStop so its loops stop once
   * the bindings it reads are released.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
   * it and onSaveInstanceState reads its scroll position from it.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's ScrollView, saved across recreation and reapplied after
   * the description is set; each fresh lookup resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the info dialog. fillTrackInfo or the tag listener fills them before
   * showDialog(2), onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them
   * across recreation; an empty or null value hides its whole section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Row whose info lookup is in progress. It stays set while the progress dialog (id 3) is up, is
   * saved as GettingTrackInfo so a recreated activity reopens the lookup, and is cleared once the
   * result is shown or the lookup is cancelled.
   */
  AudioItem trackInfoItem;
/**
 * Running lookup task, kept so cancelling the progress dialog or destroying the activity can stop
 * it.
 */
Cancelable trackInfoTask;
  /**
   * URL of the last stream whose status query failed with code -1 or -3. isNewInvalidHtml compares
   * against it to skip repeat queries; volatile makes a write on one thread visible to reads on
   * another.
   */
  volatile String lastInvalidHtml;
  /**
   * True when the track resources describe an expandable playlist; only then is the playlist
   * loaded, expanded and saved through Audio180319_PlaylistManager and the refresh action offered.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is started once both the playlist and the service are ready, in
   * onServiceConnected or refreshList, which then clear it; onCreate sets it false.
   */
  private boolean pendingStart;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Options menu refresh item; null before the menu exists or when needRefresh has removed it.
   */
  private MenuItem refreshItem;
  /**
   * Records that the refresh spinner was requested while refreshItem was still null;
   * onCreateOptionsMenu starts the spinner once the item exists. It is saved so a rotation keeps
   * the spinner running.
   */
  private boolean refreshSpinning;
  /**
   * Whether the options menu keeps the refresh item; set when the playlist is expandable.
   */
  private boolean needRefresh;
  /**
   * True while the info dialog should be up; its OK and cancel handlers clear it, and it survives
   * recreation so onPrepareDialog refills the dialog.
   */
  boolean showingTrackInfo;
  /**
   * Playlist this screen shows. It is replaced by the service's instance when both describe the
   * same list, so index and state changes are then seen by both sides.
   */
  private Playlist playlist;
/**
 * Dropped when the cache service disconnects.
 */
private CacheListener cacheListener;
  /**
   * Views below are looked up lazily on first use; onStop nulls seekBar and trackTitleView so the
   * next lookup finds the current layout.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to StationNameResolver to build the fallback share text when no track text is
   * available.
   */
  int stationId = -1;
  /**
   * Tone request waiting on a permission. pendingType 1, 2 or 3 selects ringtone, notification or
   * alarm as in setAsTone and doubles as the permission request code; -1 in both fields means
   * nothing is pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for active controls and texts; applyToolbarTheme replaces this initial value with a theme
   * colour or a given colour.
   */
  private int controlColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off, derived from controlColor
   * in applyToolbarTheme.
   */
  private int indicatorColor = -536870913;
  /**
   * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart does
   * not bind a second time; onStop resets both flags when the service is bound.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag gates one context menu entry and its handler; the three tone flags start false and
   * both share flags start true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareContextAllowed = true;
  private boolean shareMenuAllowed = true;
  /**
   * Phase of the pause blink: the next tick shows the label when true and hides it when false.
   */
  private boolean blinkOn = false;
  /**
   * Created by the no-argument constructor on the thread that builds the activity, so runnables
   * posted to it run on the main thread.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Connection for the playback service, bound in onStart and in playTrack when no binding exists.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the running service object itself, so its methods and
      // fields are called directly in-process.
      Audio180319.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Audio180319.this.serviceBound = true;
      Audio180319.this.updateSeekBar();
      // A service already paused when the screen binds starts the blink straight away.
      if (Audio180319.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio180319.this.startBlink();
      }
      // Reconciles the two playlists: when the service holds a non-empty list that is the same as
      // this one, the screen adopts the service's instance; when the service holds nothing or an
      // empty list, this one is handed over; a different non-empty list in the service is left
      // alone.
      if (Audio180319.this.playlist != null && Audio180319.this.audioService != null)
      {
        Playlist servicePlaylist = Audio180319.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (Audio180319.this.playlist.isSamePlaylist(servicePlaylist))
          {
            // Using the service's object keeps the current index and player state shared with the
            // service from now on.
            Audio180319.this.playlist = servicePlaylist;
            Audio180319.this.audioService.playerType = 0;
            Audio180319.this.audioService.setShouldResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio180319.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Audio180319.this.audioService.setPlaylist(Audio180319.this.playlist);
          Audio180319.this.audioService.playerType = 0;
          Audio180319.this.audioService.setShouldResume(false);
        }
        // A start requested before binding runs here, once both the service and the playlist
        // exist.
        if (Audio180319.this.pendingStart)
        {
          Audio180319.this.playTrack(0);
          Audio180319.this.pendingStart = false;
        }
      }
      // Runs whether or not a playlist exists, so the indicators match the stored modes after
      // every connection.
      Audio180319.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its old reference.
      Audio180319.this.serviceBound = false;
    }
  };
  /**
   * Connection for the cache service, bound in every onStart and unbound in every onStop.
   */
  private ServiceConnection cachePlaybackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio180319.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Audio180319.this.cacheBound = true;
      // Passes this screen's cache data file name to queueSave as soon as the service is
      // available.
      Audio180319.this.cacheService.queueSave("Audio180319_cache.dat");
      // Reconcile the rows with the cache and the player now that both can be read
      Audio180319.this.cacheSyncTask = new CacheSyncTask();
      Audio180319.this.cacheSyncTask.activity = Audio180319.this;
      Audio180319.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // cacheService keeps its reference; only the bound flag and the listener are cleared.
      Audio180319.this.cacheBound = false;
      Audio180319.this.cacheListener = null;
    }
  };
  // Toggles the current-time label on and off while playback is paused.
  private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
  {
    @Override
    public final void run()
    {
      // The interval comes from RepeatingTask; each tick flips the time label between visible and
      // invisible, and ticks before the label has been looked up do nothing.
      if (Audio180319.this.currentTimeView != null)
      {
        if (Audio180319.this.blinkOn) {
          Audio180319.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio180319.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio180319.this.blinkOn = !Audio180319.this.blinkOn;
      }
    }
  });
  /**
   * Progress tick: reads the service position, moves the seek bar and time label, and reposts
   * itself after 1000 ms only while the service is playing, so a pause or stop ends the loop until
   * updateSeekBar schedules it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio180319.this.audioService != null)
      {
        if (Audio180319.this.seekBar != null)
        {
          int position = Audio180319.this.audioService.getPosition();
          // -1 means the service has no position; the label then reads 0:00.
          if (position != -1)
          {
            Audio180319.this.seekBar.setProgress(position);
            Audio180319.this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            Audio180319.this.seekBar.setProgress(position);
            Audio180319.this.setCurrentTime("0:00");
          }
          if (Audio180319.this.audioService.isPlaying()) {
            Audio180319.this.seekBar.postDelayed(Audio180319.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one item. With title Song, artist A and year 1999 the text is Song
   * (A, 1999); with only an album B it is Song (B). If the item asks for its URL to be shared, a
   * space and the URL follow. An empty title falls back to the URL alone, and a null item to an
   * empty string, before listening_to formats the result.
   */
  private String describeTrack(AudioItem item)
  {
    String text;
    if (item != null)
    {
      text = item.title;
      if (text != null && text.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parenthesis is added only when at least one detail exists, so a bare title stays
        // unchanged.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          text = details + ")";
        }
        if (item.shouldShareUrl())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.url;
        }
      }
      else
      {
        String uri = item.url;
        if (uri != null && uri.length() > 0) {
          text = item.url;
        } else {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Asks Audio180319_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as the
   * age limit. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and NOT_LOADED leads on to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.action.LOAD", null, this, Audio180319_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180319_playlist.json");
    intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the info dialog fields for a live stream. Metadata that is null or the very object
   * empty() returns (compared with ==) gives the item title alone and no stream statistics;
   * otherwise the song title is added after a blank line. Artist, album and year are always
   * cleared here, so their sections stay hidden for streams.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata)
  {
    if (metadata != null && metadata != TrackMetadata2.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        // Example: item title Radio and song title Tune give Radio, an empty line, then Tune.
        this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      // online 0 is shown as offline and any other value as online. Each statistic goes on
      // its own line.
      this.trackInfoShoutcast = new StringBuilder()
          .append(metadata.online != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Called from the stream lookup listener. The task and item fields are cleared first so the
   * finished lookup is no longer saved or cancelled; the dialog swap is posted to the handler so
   * it runs on the main thread.
   */
  private void showStreamInfo(final AudioItem item, final TrackMetadata2 metadata)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removing the progress dialog, rather than just dismissing it, makes the next
          // showDialog(3) build a fresh one and run onPrepareDialog again.
          Audio180319.this.removeDialog(3);
          Audio180319.this.fillTrackInfo(item, metadata);
          Audio180319.this.trackInfoScrollY = 0;
          Audio180319.this.showingTrackInfo = true;
          Audio180319.this.showDialog(2);
          // The analytics label depends on whether this URL differs from the last failed one.
          if (Audio180319.this.isNewInvalidHtml(item.url)) {
            AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
          } else {
            AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
   * other value reset the drawable and use the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
   * indicator, stores it under PLAYLIST_MODE and toasts the message if non-empty. The local list
   * is reshuffled whenever SHUFFLE is chosen; the service list only when its order does not
   * already match the local one, so a service sharing that order is not shuffled a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF uses the plain repeat icon with the inactive tint; ONE_TRACK uses the repeat-one icon and
   * ALL_TRACKS the plain icon, both ending with the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Sets the repeat mode on the service and on the local playlist separately, since they may be
   * different objects, then redraws the indicator and persists it under REPEAT_MODE; the options
   * menu passes null to suppress the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share clickListener, which tells them apart by which: -1 is the positive button
   * and -2 the negative; dismissing with back goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the
   * service is on this playlist, so playback of another list still shows play here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, uri is non-empty and a file exists at the path the
   * cache gives for it; CacheSyncTask calls this on its background thread.
   */
  private boolean isCachedFile(String uri)
  {
    return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
  }

  /**
   * True for any non-null uri other than the last failed stream; null gives false. After a stream
   * fails with code -1, a second info request for the same URL gets false and skips the network
   * query.
   */
  private boolean isNewInvalidHtml(String uri)
  {
    return uri != null && !uri.equals(this.lastInvalidHtml);
  }

  /**
   * Sets a tone for a row once storage write permission is held. The request is parked in
   * pendingType and pendingIndex, and type is reused as the permission request code so
   * onRequestPermissionsResult can map 1, 2 or 3 back to the tone kind. When a rationale is
   * needed, a confirm dialog comes first and its negative button or cancel drops the request.
   */
  private void setAsTone(int type, int index)
  {
    this.pendingType = type;
    this.pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case -2:
              Audio180319.this.pendingType = -1;
              Audio180319.this.pendingIndex = -1;
              break;
            case -1:
              ActivityCompat.requestPermissions(Audio180319.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio180319.this.pendingType);
              break;
            default:
              Audio180319.this.pendingType = -1;
              Audio180319.this.pendingIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio180319.this.pendingType = -1;
            Audio180319.this.pendingIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      // Permission already held: dispatch at once and clear the pending request; types outside 1
      // to 3 do nothing.
      switch (type)
      {
      case 1:
        startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      this.pendingType = -1;
      this.pendingIndex = -1;
    }
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping the service's track.
   * If the service holds a list that differs from this.playlist and is not the same list as
   * newPlaylist, nothing is handed over. Otherwise the current index is carried across: the
   * service's own index when it still points at its current item, else that item's position in
   * newPlaylist, found by item and then by URL. Example: service at index 4 whose item now sits at
   * 6 gives newPlaylist index 6.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.beginComparison();
        if (!servicePlaylist.equals(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that was not found (-1) or is out of range leaves newPlaylist's own current
          // index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copied whenever the service has a playlist, so the new list reports the service's state.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Reached when the service had no playlist, or had one equal to or matching newPlaylist.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 0;
    }
  }

  /**
   * One Toast instance is reused, so fast repeated taps replace its text rather than queueing
   * several toasts.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Asks the user to allow writing system settings. The positive button opens the system screen
   * for this package with request code 50, and onActivityResult resumes through setAsTone; the
   * negative button or cancel drops the parked request.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    this.pendingType = type;
    this.pendingIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2:
          Audio180319.this.pendingType = -1;
          Audio180319.this.pendingIndex = -1;
          break;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
          Audio180319.this.startActivityForResult(intent, 50);
          break;
        default:
          Audio180319.this.pendingType = -1;
          Audio180319.this.pendingIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio180319.this.pendingType = -1;
        Audio180319.this.pendingIndex = -1;
      }
    });
  }

  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Resolves the control tints and applies them. color -1 means the text colour of the toolbar
   * theme, left unchanged when that theme attribute is missing; any other value is used as given.
   * indicatorColor is the theme's inactive variant of controlColor, or controlColor itself without
   * a theme. Buttons and time and title texts get controlColor; shuffle and repeat start with
   * indicatorColor until their update methods run.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    }
    else
    {
      this.controlColor = color;
    }
    this.indicatorColor = this.controlColor;
    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.controlColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.controlColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.controlColor);
    }
  }

  /**
   * Checks each precondition in turn and shows a long toast for the first that fails: storage
   * mounted, a playlist, a valid row, not a live stream, and for ringtones a phone radio. Only
   * then does SetRingtoneService receive the item, the playlist folder and the RingtoneManager
   * type; its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
   */
  private void startSetRingtone(int index, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Selects a row and starts it. The local cursor moves even when nothing can play; playback
   * starts only when the adapter has an item at index and the service exists. trackTitleView is
   * nulled so updateSeekBar fetches the new now-playing text; without a binding the same intent is
   * used to bind, otherwise the seek bar refreshes at once.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 0;
      this.audioService.setShouldResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
      startService(intent);
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playbackConnection, 1);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  /**
   * statusText is updated even when the view is missing, so the title survives a save and restore.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other type throws, and the
   * callers shown pass only the three constants.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String name;
    switch (ringtoneType)
    {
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
   * Lower-cases the activity type and appends _event, giving audio_event.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from resources in the manager service. An expander with the same key,
   * modes and class as onCreate's is set as the manager's current playlist before EXPAND is sent
   * with the resource array ids, and the result is saved to the JSON file once expanded. The
   * answer arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop the
   * spinner started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180319_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio180319/playlist_555936_531164_180319";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio180319_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180319_track_files);
    intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180319_track_titles);
    intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180319_track_descriptions);
    intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180319_track_types);
    intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180319_playlist.json");
    intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Binds this.playlist to the list: the first call creates the adapter, later calls swap the
   * playlist into it. It then scrolls to the row stored under listIndex by saveScrollState, and if
   * a start is pending plays track 0 only when the service is stopped, or paused on another list;
   * a service playing, or paused on this list, is left alone.
   */
  private void refreshList()
  {
    if (this.recyclerView != null)
    {
      if (this.recyclerView.getAdapter() == null)
      {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio180319));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        int index = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(index);
        }
      }
      if (this.pendingStart && this.playlist != null && this.audioService != null)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Parsed as isStopped() || (isPaused() && !samePlaylist), since && binds tighter than ||.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
        this.pendingStart = false;
      }
    }
  }

  /**
   * Named preference file for the shuffle and repeat modes, separate from getPreferences(0), the
   * per-activity file used for the scroll position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", 0);
  }

  /**
   * Also forces the label visible, so a blink stopped mid-phase never leaves it hidden; nothing
   * happens before the label has been looked up.
   */
  private void stopBlink()
  {
    if (this.blinkTask != null && this.currentTimeView != null)
    {
      this.blinkTask.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reads REPEAT_MODE, defaulting to OFF, so the stored preference wins over the playlist and the
   * service. valueOf throws for a stored name that is not a RepeatMode constant. The playlist,
   * service and OFF fallbacks apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup for PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws for a stored name
   * that is not a ShuffleMode constant, and the fallbacks apply only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Zeroes the seek bar and the time label, looking the bar up again if onStop cleared it.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Stores the first fully visible row as listIndex, using 0 when no row is fully visible (-1),
   * together with the playlist's player state and current index. Called on every pause and before
   * a refresh, so refreshList can scroll back to the same row.
   */
  private void saveScrollState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service exists and holds the same list as this screen; most controls and
   * the player broadcast handler act only in that case.
   */
  private boolean isPlayingThisPlaylist()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  private void startBlink()
  {
    if (this.blinkTask != null) {
      this.blinkTask.start();
    }
  }

  /**
   * Before API 23 there is no per-app settings grant to check, so this returns true there.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * getPhoneType 0 is PHONE_TYPE_NONE, meaning no voice radio; a missing TelephonyManager is
   * treated as having one. Ringtone entries and actions need a radio.
   */
  private boolean hasPhoneRadio()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * If the refresh item exists, its action view becomes the progress layout; otherwise the request
   * is kept in refreshSpinning, and onCreateOptionsMenu repeats this call once the item exists,
   * which then clears the flag.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      this.refreshSpinning = false;
    }
    else
    {
      this.refreshSpinning = true;
    }
  }

  /**
   * Restores the refresh icon and clears any remembered spinner request.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, (View) null);
    }
    this.refreshSpinning = false;
  }

  /**
   * Re-reads the seek bar on every call. When the service plays this list the bar is enabled, and
   * if the service is prepared its max, progress and time labels, plus the title when
   * trackTitleView is null, come from the service, with the progress tick scheduled while playing.
   * The change listener seeks only for user moves and only while this list is still playing. With
   * another list or no service the bar is disabled.
   */
  private void updateSeekBar()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (this.audioService != null && isPlayingThisPlaylist())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null) {
            // trackTitleView is null after playTrack or onStop, which is how a new track's title
            // gets loaded here.
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && Audio180319.this.audioService != null)
            {
              if (Audio180319.this.isPlayingThisPlaylist()) {
                Audio180319.this.audioService.seekTo(progress);
              }
              Audio180319.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Publishes this.playlist as the manager's current playlist, then asks the manager to save it to
   * the JSON file; the PLAYLIST_SAVED reply is received but ignored.
   */
  private void saveCurrentPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.action.SAVE", null, this, Audio180319_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180319_playlist.json");
    Audio180319_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * background -1 leaves the controls background as it is; color goes to applyToolbarTheme, where
   * -1 means the theme colour.
   */
  @Override
  protected final void applyThemeColors(int background, int color)
  {
    if (background != -1)
    {
      this.backgroundColor = background;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.backgroundColor);
      }
    }
    applyToolbarTheme(color);
  }

  /**
   * The group id names the action and the item id carries the row position, which
   * onContextItemSelected reads back. Track info needs a non-null item, and the ringtone entry
   * also needs a phone radio. An invalid position or a missing playlist adds nothing to the menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (this.playlist != null && this.playlist.isValidIndex(position))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneAllowed && hasPhoneRadio()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareContextAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  /**
   * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position >= 0)
    {
      playTrack(position);
      getEventName();
      getString(R.string.Audio180319_activity_title);
      AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180319");
    }
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio180319_activity_title);
  }

  @Override
  protected final boolean shouldShowAds()
  {
    return adHelper.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * 50 is the request code used by requestWriteSettingsPermission. When the grant is now present
   * the parked request runs again through setAsTone, which still checks storage permission;
   * otherwise the parked request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.pendingType != -1 && this.pendingIndex != -1) {
          setAsTone(this.pendingType, this.pendingIndex);
        }
      }
      else
      {
        this.pendingType = -1;
        this.pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play hands this playlist to the service and starts its current
   * index, or 0 without a playlist. Pause and stop only send intents. Prev and next go through the
   * service when it plays this list, otherwise they move the local cursor and redraw the rows.
   * Shuffle toggles its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
   * each with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio180319_activity_title);
          AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180319");
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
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
   * Dispatches on group id with the row position in the item id: 1 to 3 set tones, 4 shares, 6
   * shows track info, 11 and 12 download with or without autoplay, 13 cancels a download, 14 and
   * 15 play, 16 and 17 pause or stop the current row, 18 rewinds and 19 deletes the cached copy.
   * Every listed group returns true even when nothing happens; unknown groups and item id -1 go to
   * super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled;
    if (itemId != -1)
    {
      switch (item.getGroupId())
      {
      case 1:
        if (this.ringtoneAllowed)
        {
          // With settings writable the tone is set now; otherwise the user is asked first and
          // onActivityResult resumes the request. Groups 2 and 3 follow the same pattern.
          if (canWriteSettings())
          {
            setAsTone(1, itemId);
            break;
          }
          requestWriteSettingsPermission(1, itemId);
        }
        break;
      case 2:
        if (this.notificationAllowed)
        {
          if (canWriteSettings())
          {
            setAsTone(2, itemId);
            break;
          }
          requestWriteSettingsPermission(2, itemId);
        }
        break;
      case 3:
        if (this.alarmAllowed)
        {
          if (canWriteSettings())
          {
            setAsTone(3, itemId);
            break;
          }
          requestWriteSettingsPermission(3, itemId);
        }
        break;
      case 4:
        if (this.shareContextAllowed)
        {
          Intent intent;
          if (this.playlist != null)
          {
            AudioItem trackItem = this.playlist.getItem(itemId);
            if (trackItem != null)
            {
              String text = describeTrack(trackItem);
              // A describeTrack result of length 0 falls back to listening_to with the station
              // name.
              String shareText = text.length() == 0
                  ? getString(R.string.listening_to, StationNameResolver.resolve(this, this.stationId)) : text;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if (trackItem != null)
          {
            trackItem.type.isLiveStream();
            // Storing the item and showing dialog 3 is what starts the lookup, since
            // onPrepareDialog for id 3 reads trackInfoItem.
            this.trackInfoItem = trackItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
          {
            // A bound cache service downloads directly; otherwise an intent with the URL and
            // AUTOPLAY set starts the service, matching the third download argument.
            if (this.cacheService != null)
            {
              this.cacheService.download(trackItem.url, false, true);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
              intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getString(R.string.Audio180319_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180319");
          }
        }
        break;
      case 12:
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
          {
            if (this.cacheService != null)
            {
              this.cacheService.download(trackItem.url, false, false);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      case 13:
        if (this.playlist != null && this.cacheService != null)
        {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if (trackItem != null) {
            this.cacheService.cancelDownload(trackItem.url);
          }
        }
        break;
      case 14:
        playTrack(itemId);
        getEventName();
        getString(R.string.Audio180319_activity_title);
        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180319");
        break;
      case 15:
        playTrack(itemId);
        getEventName();
        getString(R.string.Audio180319_activity_title);
        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180319");
        break;
      case 16:
        // Pause and stop act only when the row is the current track of the list the service is
        // playing.
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.playerType = 0;
          this.audioService.setShouldResume(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.playerType = 0;
          this.audioService.setShouldResume(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        // Rewinding seeks the service to 0 only for the current row of this list; when the cache
        // is bound the row's cached progress is reset in either case. The rows are redrawn only if
        // something changed.
        if (this.audioService != null && this.playlist != null)
        {
          boolean changed;
          if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
          {
            this.audioService.playerType = 0;
            this.audioService.setShouldResume(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if (trackItem != null)
          {
            // Deletes through the bound service, or through a DELETE intent when the cache is not
            // bound.
            if (this.cacheService != null)
            {
              this.cacheService.deleteItem(trackItem.url);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", trackItem.url);
            startService(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Builds the controls, restores saved state and obtains the playlist. If the manager is idle, an
   * expandable playlist is loaded from its JSON file and a fixed one is built from resources and
   * shown at once. If the manager is busy, its broadcast will deliver the playlist, so a fresh
   * start only records whether it is expandable and a running expansion restarts the spinner.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setActivityTitle(R.string.Audio180319_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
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
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      // restoringTrackInfo is true when a lookup was in progress or the info dialog was showing.
      boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.lastInvalidHtml = bundle.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      restoringTrackInfo = this.trackInfoItem != null ? true : showing;
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    this.pendingStart = false;
    if (!Audio180319_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio180319_track_types, R.array.Audio180319_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // A restored track info dialog loads with a max age of 0 instead of one day.
        loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This key matches the one in expandPlaylist so both paths describe the same playlist.
        expander.key = "Audio180319/playlist_555936_531164_180319";
        Playlist.PlaylistExpander tracksExpander = expander.withTracks(this, R.array.Audio180319_track_files, R.array.Audio180319_track_titles, R.array.Audio180319_track_descriptions, R.array.Audio180319_track_types);
        tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = getRepeatMode();
        tracksExpander.className = getClass().getName();
        this.playlist = tracksExpander.build();
        refreshList();
      }
    }
    else
    {
      if (bundle == null) {
        // A fresh start while the manager is busy still needs to know whether to offer refresh, so
        // both flags come from the resources.
        this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio180319_track_types, R.array.Audio180319_track_files);
      }
      if (Audio180319_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
    // screen.
    setVolumeControlStream(3);
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
    // -1 selects the toolbar theme's text colour.
    applyToolbarTheme(-1);
  }

  /**
   * Builds the two managed dialogs. Id 2 is the info dialog, whose view is kept in trackInfoView
   * and whose OK and cancel clear showingTrackInfo. Id 3 is an indeterminate progress dialog whose
   * cancel stops the lookup and removes the dialog so it is rebuilt next time. Content is filled
   * in onPrepareDialog, which runs on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface di, int which)
        {
          Audio180319.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface di)
        {
          Audio180319.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface di)
        {
          if (Audio180319.this.trackInfoTask != null)
          {
            Audio180319.this.trackInfoTask.cancel(true);
            Audio180319.this.trackInfoTask = null;
            Audio180319.this.trackInfoItem = null;
            Audio180319.this.removeDialog(3);
          }
        }
      });
      break;
    }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or removed when
   * not allowed. The refresh item stays only when needRefresh is set, and a spinner requested
   * earlier is started on it now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuAllowed)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefresh)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  /**
   * Cancels any running info lookup and drops the service reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
  }

  /**
   * Refresh saves the scroll row before expanding so refreshList can return to it. Repeat items
   * need a playlist. Share prefers the service's now-playing text, unless it is the no_track
   * string, plus the URL when the item allows it; without a prepared service it describes the
   * local current item, and empty text falls back to the station name. The shuffle items leave
   * handled false, so super also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
      handled = true;
      break;
    case R.id.refresh:
      saveScrollState();
      expandPlaylist();
      getEventName();
      getString(R.string.Audio180319_activity_title);
      AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180319");
      AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
    {
      String text = "";
      if (this.audioService != null && this.audioService.isPrepared())
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null && currentItem.shouldShareUrl())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.url;
        }
      }
      else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
      {
        text = describeTrack(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0
          ? getString(R.string.listening_to, StationNameResolver.resolve(this, this.stationId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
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
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll row and playback state on every pause.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveScrollState();
    this.retainingConfig = false;
  }

  /**
   * Id 2 copies the stored texts into the info view, posting the scroll restore so it runs after
   * layout. Id 3 starts the lookup for trackInfoItem: live streams query the stream status unless
   * the URL is the last failed one, asset files are read by AssetInfoTask, and other files by
   * RemoteTrackInfoTask. A missing item only removes the progress dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            titleView.setText(this.trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Each optional section (heading, divider and text) is shown only when its value is
        // non-empty. Otherwise it is set to GONE so it takes no space.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posted so the scroll happens after the new text has been laid out.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio180319.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewInvalidHtml(item.url))
          {
            // Kept set during the lookup so onSaveInstanceState saves it and a recreated activity
            // restarts the query.
            this.trackInfoItem = item;
            RemoteTrackInfoTask2.DownloadListener2 streamListener = new RemoteTrackInfoTask2.DownloadListener2()
            {
              @Override
              public void onTrackInfoLoaded(TrackMetadata2 metadata)
              {
                Audio180319.this.showStreamInfo(item, metadata);
              }

              @Override
              public void onError(String html, int code)
              {
                // Codes -1 and -3 mean the status page was unusable, so the stream is remembered
                // and not queried again; the dialog opens without stream statistics.
                if (code == -1 || code == -3) {
                  Audio180319.this.lastInvalidHtml = item.url;
                }
                Audio180319.this.showStreamInfo(item, TrackMetadata2.empty());
              }
            };
            // Keeping the task lets the progress dialog's cancel stop the query.
            RemoteTrackInfoTask2 streamTask = new RemoteTrackInfoTask2(streamListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.url });
          }
          else
          {
            // A URL that failed before opens the dialog at once, without stream statistics.
            showStreamInfo(item, TrackMetadata2.empty());
          }
        }
        else
        {
          this.trackInfoItem = item;
          MetadataListener tagsListener = new MetadataListener()
          {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata)
            {
              // Null metadata or a null or empty tag title falls back to the item's own title; the
              // other tags may stay null, which hides their sections.
              String title = metadata != null ? metadata.title : null;
              String artist = metadata != null ? metadata.artist : null;
              String album = metadata != null ? metadata.album : null;
              String year = metadata != null ? metadata.year : null;
              // Clears the lookup state before showing dialog 2, so a later save does not restart
              // the lookup.
              Audio180319.this.trackInfoTask = null;
              Audio180319.this.trackInfoItem = null;
              Audio180319.this.removeDialog(3);
              Audio180319.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
              Audio180319.this.trackInfoArtist = artist;
              Audio180319.this.trackInfoAlbum = album;
              Audio180319.this.trackInfoYear = year;
              Audio180319.this.trackInfoShoutcast = "";
              Audio180319.this.trackInfoDescription = item.description;
              Audio180319.this.trackInfoScrollY = 0;
              Audio180319.this.showingTrackInfo = true;
              Audio180319.this.showDialog(2);
            }
          };
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
            this.trackInfoTask = assetTask;
            try
            {
              String uri = item.url;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // Example: folder tracks and URL a.mp3 open tracks/a.mp3; a null or empty folder
              // opens a.mp3.
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // When the asset cannot be opened, the dialog still opens with the item's title and
              // description only.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio180319.this.removeDialog(3);
                    Audio180319.this.fillTrackInfo(item, null);
                    Audio180319.this.trackInfoScrollY = 0;
                    Audio180319.this.showingTrackInfo = true;
                    Audio180319.this.showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tagsListener);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { item.url });
          }
        }
      }
      else
      {
        if (this.handler != null) {
          this.handler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              Audio180319.this.removeDialog(3);
            }
          });
        }
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is shown; an unknown repeat mode checks repeat off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId;
        switch (repeatMode)
        {
        case OFF:
          itemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          itemId = R.id.repeat_mode_off;
          break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * requestCode is the tone type from setAsTone. A grant starts the tone directly, because the
   * settings permission was checked before setAsTone ran; a denial or empty result leaves the tone
   * unset, other codes go to super, and the parked request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  /**
   * Only for expandable playlists: refreshes the banner, then expands again if the manager's last
   * status is EXPANDED, or reloads the saved file with a one-day age if it is SAVED; other
   * statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio180319_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys here match those read in onCreate. The scroll offset is read from the live view only
   * while the dialog is showing; otherwise none is saved and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastInvalidHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    bundle.putBoolean("NeedRefreshAction", this.needRefresh);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds and registers what onStop releases. The playback service is bound with a START action
   * unless a binding exists or is pending, and the cache service is bound each time, which
   * triggers a CacheSyncTask on connection. Each of the three receivers is created and registered
   * only if absent, and updateSeekBar then runs with whatever service reference is held.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.serviceBinding)
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playbackConnection, 1);
    }
    bindService(new Intent(this, AudioCacheService.class), this.cachePlaybackConnection, Context.BIND_AUTO_CREATE);
    if (this.serviceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.serviceReceiver = new AudioServiceReceiver();
      if (this.serviceReceiver != null) {
        registerReceiver(this.serviceReceiver, filter);
      }
    }
    if (this.broadcastReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.broadcastReceiver = new SetRingtoneReceiver();
      if (this.broadcastReceiver != null) {
        registerReceiver(this.broadcastReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services and unregisters the receivers. Cached view references are
   * dropped so the next start looks them up again, and the spinner and blink stop with the time
   * label left visible.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (this.playlistExpandable && !Audio180319_PlaylistManager.isSavingOrExpanding(this)) {
      saveCurrentPlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      // Only a finished binding is unbound here, and serviceBinding is reset with it.
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    unbindService(this.cachePlaybackConnection);
    if (this.serviceReceiver != null)
    {
      unregisterReceiver(this.serviceReceiver);
      this.serviceReceiver = null;
    }
    if (this.broadcastReceiver != null)
    {
      unregisterReceiver(this.broadcastReceiver);
      this.broadcastReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
    if (this.blinkTask != null)
    {
      this.blinkTask.stop();
    }
    if (this.currentTimeView != null)
    {
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onUserLeaveHint() {}

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies manager results. LOADED and EXPANDED take the manager's current playlist, overwrite
   * its modes with the stored ones, sync it with the service, redraw the list and indicators, and
   * hand it to the service unless the service is absent or plays a different list. LOADED also
   * saves and refreshes the seek bar and blink; EXPANDED stops the spinner. NOT_LOADED starts an
   * expansion, SAVED is ignored, and ERROR stops the spinner only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // updateService is computed before this.playlist is replaced, so the service's list is
        // compared with the old list; it is false without a service or when the service holds a
        // different list.
        if (Audio180319.this.audioService == null
            || Audio180319.this.audioService.getPlaylist() != null && !Audio180319.this.audioService.getPlaylist().isSamePlaylist(Audio180319.this.playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio180319.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio180319.this.getShuffleMode();
        Playlist loadedPlaylist = Audio180319_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio180319.this.playlist = loadedPlaylist;
          Audio180319.this.playlist.repeatMode = repeatMode;
          Audio180319.this.playlist.shuffleMode = shuffleMode;
          Audio180319.this.syncPlaylistWithService(Audio180319.this.playlist);
          Audio180319.this.refreshList();
          Audio180319.this.updateModeIndicators();
          Audio180319.this.saveCurrentPlaylist();
          if (updateService)
          {
            // audioService is non-null here, because updateService is false without it.
            Audio180319.this.audioService.setPlaylist(Audio180319.this.playlist);
            Audio180319.this.audioService.playerType = 0;
          }
          Audio180319.this.updateSeekBar();
          if (Audio180319.this.audioService != null && Audio180319.this.isPlayingThisPlaylist()
              && Audio180319.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio180319.this.startBlink();
          }
        }
      }
      else if ("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio180319.this.expandPlaylist();
      }
      else if ("com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (Audio180319.this.audioService == null
            || Audio180319.this.audioService.getPlaylist() != null && !Audio180319.this.audioService.getPlaylist().isSamePlaylist(Audio180319.this.playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio180319.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio180319.this.getShuffleMode();
        Playlist expandedPlaylist = Audio180319_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio180319.this.playlist = expandedPlaylist;
          Audio180319.this.playlist.repeatMode = repeatMode;
          Audio180319.this.playlist.shuffleMode = shuffleMode;
          Audio180319.this.syncPlaylistWithService(Audio180319.this.playlist);
          Audio180319.this.refreshList();
          Audio180319.this.updateModeIndicators();
          if (updateService)
          {
            Audio180319.this.audioService.setPlaylist(Audio180319.this.playlist);
            Audio180319.this.audioService.playerType = 0;
          }
        }
        Audio180319.this.stopRefreshAnimation();
      }
      else if (!"com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws for a status name that is not a PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING:
            Audio180319.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Mirrors player broadcasts in the controls, but only while the service plays this screen's
   * list; broadcasts about another list are ignored.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (Audio180319.this.isPlayingThisPlaylist())
      {
        if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
          intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(state))
          {
          // Preparing shows the new title and the pause button and zeroes progress; Stopped resets
          // progress and blanks a real title; Playing refreshes the seek bar, which restarts the
          // progress tick; Paused shows play and starts the blink.
          case Preparing:
            if (Audio180319.this.audioService != null) {
              Audio180319.this.setTrackTitle(Audio180319.this.audioService.getNowPlayingText());
            }
            Audio180319.this.updatePlayPauseButtons(true);
            Audio180319.this.stopBlink();
            if (Audio180319.this.seekBar != null) {
              Audio180319.this.seekBar.setProgress(0);
            }
            Audio180319.this.setCurrentTime("0:00");
            break;
          case Stopped:
            Audio180319.this.resetProgress();
            Audio180319.this.updatePlayPauseButtons(false);
            Audio180319.this.stopBlink();
            if (Audio180319.this.statusText != null
                && !Audio180319.this.statusText.equals(Audio180319.this.getString(R.string.no_track))) {
              Audio180319.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio180319.this.updateSeekBar();
            Audio180319.this.updatePlayPauseButtons(true);
            Audio180319.this.stopBlink();
            break;
          case Paused:
            Audio180319.this.updatePlayPauseButtons(false);
            Audio180319.this.startBlink();
            break;
          default:
            break;
          }
          // Rows are redrawn after each state change so their icons follow the player.
          RecyclerView.Adapter adapter = Audio180319.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Audio180319.this.seekBar != null)
          {
            // The position extra defaults to 0 when absent.
            int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
            Audio180319.this.seekBar.setProgress(position);
            Audio180319.this.setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlaying = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
          // An empty text becomes no_track; a non-empty text arriving while stopped is blanked
          // unless the title already shows no_track.
          if (nowPlaying != null && nowPlaying.length() != 0)
          {
            if (Audio180319.this.audioService != null && Audio180319.this.audioService.getState() == AudioService.PlaybackState.Stopped
                && Audio180319.this.statusText != null
                && !Audio180319.this.statusText.equals(Audio180319.this.getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
          else
          {
            nowPlaying = Audio180319.this.getString(R.string.no_track);
          }
          Audio180319.this.setTrackTitle(nowPlaying);
        }
        else if (!"com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action))
        {
          // Error messages replace the title.
          String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            Audio180319.this.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Reconciles cache flags with the real state of files, storage and playback. activity must be
   * assigned before execute. doInBackground reads activity fields off the main thread, and the
   * loops check isCancelled so onStop can end them early.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Object, Object>
  {
    Audio180319 activity;

    @Override
    protected final Object doInBackground(Object... params)
    {
      boolean changed;
      // Needs both a playlist and a cache service; otherwise nothing changes and the result is
      // false.
      if (this.activity.playlist != null && this.activity.cacheService != null)
      {
        boolean storageAvailable = NetworkUtils.isStorageReadable();
        boolean storageWritable = NetworkUtils.isStorageWritable();
        if (this.activity.audioService != null)
        {
          // currentItem only affects rows when playingThis is true, because both later checks also
          // test playingThis.
          boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.url;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (this.activity.cacheService.contains(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // The cached flag is cleared when storage is unreadable or the cache file is gone.
                if (cacheItem.cached && !(storageAvailable && this.activity.isCachedFile(uri)))
                {
                  this.activity.cacheService.setCached(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads resume only while storage is writable, and only for downloadable items
                // that are not live streams.
                if (storageWritable && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.cacheService.download(item.url, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                {
                  // A row still marked playing or streaming that is no longer the current track of
                  // the active list is reset to STOPPED.
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row takes its status from the service, STREAMING or PLAYING while
              // playing and PAUSED when paused, so changed is set on every pass where that row is
              // playing or paused.
              if (playingThis && isCurrent)
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a playback service only the cached flags are checked.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.url;
              if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).cached
                  && !(storageAvailable && this.activity.isCachedFile(uri)))
              {
                this.activity.cacheService.setCached(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (this.activity.playlist != null) {
          AudioCacheService service = this.activity.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Redraws the rows only when a flag changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && this.activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
