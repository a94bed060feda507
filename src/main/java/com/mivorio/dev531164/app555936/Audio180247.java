/*
 * An Android activity that lists a playlist of audio tracks in a RecyclerView and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. onCreate either builds
 * the playlist inline from resource arrays or asks Audio180247_PlaylistManager to load or expand
 * it, and the result comes back through PlaylistManagerReceiver and replaces the playlist field.
 * onStart binds both services and registers three broadcast receivers, and onStop saves, unbinds
 * and unregisters them. Shuffle and repeat modes are stored in shared preferences and applied to
 * both the local playlist and the service's playlist. Player broadcasts update the seek bar, title
 * and play/pause buttons, and a CacheSyncTask reconciles cache rows with the disk and the player
 * whenever the cache service connects. Long-press menus offer track info, sharing, cache actions
 * and setting a track as a ringtone through a two-step permission flow.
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

/**
 * The activity is the click listener for the control buttons and also the context-menu and
 * row-click listener for PlaylistAdapter; refreshList passes this activity to the adapter
 * constructor three times to register all three roles.
 */
public class Audio180247 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  // permission request codes, one per ringtone type
  private static final int RINGTONE_REQUEST = 1;
  private static final int NOTIFICATION_REQUEST = 2;
  private static final int ALARM_REQUEST = 3;
  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
   * onActivityResult matches it to resume the pending ringtone request. The runtime permission
   * requests use the ringtone types 1–3 as their codes instead.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  /**
   * Managed dialog ids. Showing DIALOG_GETTING_TRACK_INFO runs onPrepareDialog, which starts the
   * metadata fetch; the fetch result then opens DIALOG_TRACK_INFO with the filled-in fields.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids. onContextItemSelected switches on the group and treats the menu item
   * id as the playlist row index, so the action and the row travel together inside one MenuItem.
   * onCreateItemContextMenu adds entries only for the info, ringtone, notification, alarm and
   * share groups.
   */
  private static final int RINGTONE_MENU_GROUP = 1;
  private static final int NOTIFICATION_MENU_GROUP = 2;
  private static final int ALARM_MENU_GROUP = 3;
  private static final int EXPORT_MENU_GROUP = 4;

  private static final int INFO_MENU_GROUP = 6;
  private static final int DOWNLOAD_CACHE_MENU_GROUP = 11;
  private static final int QUEUE_CACHE_MENU_GROUP = 12;
  private static final int STOP_CACHE_MENU_GROUP = 13;
  private static final int PLAY_MENU_GROUP = 14;
  private static final int PLAY_NOW_MENU_GROUP = 15;
  private static final int PAUSE_MENU_GROUP = 16;
  private static final int STOP_MENU_GROUP = 17;
  private static final int REWIND_MENU_GROUP = 18;
  private static final int DELETE_CACHE_MENU_GROUP = 19;

  /**
   * Bundle keys for the round trip between onSaveInstanceState and onCreate, covering the track
   * info dialog, the last failing 7.html url and the status line text.
   */
  final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  final static String LAST_BAD_7_HTML_KEY = "LastBad7Html";
  final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  final static String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
  final static String STATUS_KEY = "StatusText";

  /**
   * Bundle keys for the refresh spinner, the refresh menu item and the expandable flag; onCreate
   * restores all three before it decides how to obtain a playlist.
   */
  private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
  private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

  /**
   * Keys in the activity's own preferences written by saveListIndex; refreshList reads
   * LIST_INDEX_KEY back to restore the scroll position.
   */
  private static final String PLAYLIST_STATE_KEY = "playerState";
  private static final String CURRENT_TRACK_KEY = "currentTrack";

  private static final String LIST_INDEX_KEY = "listIndex";

  /**
   * Keys in the preferences file named by PREFERENCES_NAME. Each value is an enum constant name,
   * written by setShuffleMode and setRepeatMode and turned back into an enum with valueOf by
   * getShuffleMode and getRepeatMode.
   */
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String PREFERENCES_NAME = "com.mivorio.dev531164.app555936.AudioActivity";

  /**
   * File name that the playlist manager service loads from and saves to; loadPlaylist,
   * expandPlaylist and savePlaylist each pass it as the FILENAME extra.
   */
  private static final String PLAYLIST_FILENAME = "Audio180247_playlist.json";
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is passed as the MAX_AGE_MILLISECS extra on
   * normal loads, and onCreate passes 0 instead when track info state is being restored.
   */
  private static final long ONE_DAY_MS = 86400000L;

  private static boolean enabled = true;
  /**
   * Static, so every instance of this activity shares it; shouldShowAds asks it with the key
   * "none".
   */
  private static MivorioActivity.AdHelper featureChecker = new MivorioActivity.AdHelper();

  /**
   * Last toolbar colour applied by applyThemeColors(int, int); it is used as the background of the
   * music controls bar.
   */
  private int toolbarColor;
  private String statusText;
  /**
   * Set when a refresh spinner is requested before the refresh menu item exists.
   * onCreateOptionsMenu starts the spinner and clears the flag, and the bundle keeps it across
   * recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
   * and onCreateOptionsMenu removes the item when it is false.
   */
  private boolean needRefreshAction;

  private MenuItem refreshMenuItem;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView titleText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  /**
   * Passed to StationNameResolver.resolve to build the fallback share text when no track title is
   * available.
   */
  int accentColorIndex = -1;
  /**
   * Ringtone request type (1–3) and playlist row kept across the permission and write-settings
   * round trips; -1 in both means nothing is pending. The completion and cancel paths reset both
   * to -1.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * Reused by showToast, so a new message replaces the text of the toast already on screen instead
   * of queueing a second one.
   */
  private Toast toast = null;
  /**
   * Tint for active controls. applyThemeColors replaces it with a value taken from the toolbar
   * theme or passed in, and inactiveColor is derived from it.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True while the track info dialog is open. The dialog's OK button and cancel clear it, and it
   * is saved in the bundle so a recreated activity knows the dialog was up.
   */
  boolean showingTrackInfo;
  private View trackInfoView;		// only inflated when track info view is created the first time
  /**
   * Scroll offset of the description text in the info dialog. onSaveInstanceState captures it from
   * the live view, onPrepareDialog reapplies it, and each new info result resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * Text shown by the track info dialog, filled by setShoutcastTrackInfo for live streams or by
   * the tag listener for files. onPrepareDialog hides the heading, divider and value of any field
   * that is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It must be set before
   * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose the fetch,
   * and it is cleared when a result arrives or the fetch fails or is cancelled.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running info fetch, kept so that the progress dialog's cancel listener and onDestroy can
   * cancel it.
   */
  Cancelable metadataTask;
  /**
   * Url of the last live stream whose 7.html read failed; isNewBadHtml compares against it to skip
   * a repeat fetch. It is volatile, so a write made on any thread is visible to the next read.
   */
  volatile String lastBad7Html;

  /**
   * The list this screen shows. After onServiceConnected adopts the service's matching playlist it
   * is the same object the player uses, so changing its index or order also changes the player's
   * list.
   */
  private Playlist playlist;
  /**
   * True when the resource arrays describe a playlist that the manager service has to expand. Such
   * playlists are loaded, expanded and saved through the service instead of being built inline in
   * onCreate.
   */
  private boolean playlistExpandable;
  /**
   * Checked by onServiceConnected and refreshList; when set and the player is free, track 0 starts
   * and the flag is cleared. onCreate resets it to false.
   */
  private boolean pendingPlaylistLoad;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingConfig;

  /**
   * serviceBound follows the connection callbacks. serviceBindRequested keeps
   * requestServiceBinding from binding a second time while a bind is still in flight. onStop
   * clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * cacheBound and cacheService are set when the cache service connects; onStop nulls cacheService
   * after unbinding, so code that uses it checks for null first.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheListener cacheHelper;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Reconciliation task created on each cache service connection and cancelled and dropped in
   * onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Feature switches for menu entries. With these initial values the ringtone, notification and
   * alarm entries are not added to the long-press menu, and both share entries are.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean contextShareEnabled = true;
  private boolean optionsShareEnabled = true;

  @Override
  protected final boolean shouldShowAds() {
    return featureChecker.isEnabled(this, "none");
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio180247_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds "audio_event" by lowercasing "Audio" and appending "_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * True when the service is bound and Playlist.isSamePlaylist says it is playing this screen's
   * playlist. AudioServiceReceiver ignores every broadcast unless this holds, so playback started
   * from another list does not drive this screen's controls.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 (M) there is no runtime check for writing system settings, so the code treats it
   * as allowed; from M on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Treats the device as voice-capable when there is no TelephonyManager or its phone type is
   * anything other than PHONE_TYPE_NONE. A device without a phone radio reports NONE, so it gets
   * no ringtone entry, and setAsRingtone refuses TYPE_RINGTONE on it.
   */
  private boolean isVoiceCapable() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Handles the return from the system write-settings screen. If access is now granted and a
   * request is pending, the ringtone flow continues with the same type and row and moves on to the
   * storage permission check; otherwise the pending pair is dropped. Every other code is passed to
   * super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
          requestRingtonePermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds the long-press menu for a row. Each entry uses the row index as its item id, so
   * onContextItemSelected can find the track without extra state. A missing playlist or an invalid
   * index gives an empty menu, and a null item still gets the other entries under a generic header
   * but no track info entry.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if ((playlist != null) && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        // set context menu title to the audio file or URI
        menu.setHeaderTitle(item.title);

        menu.add(INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
      } else {
        // set context menu title to a generic string
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a voice-capable device, the same check setAsRingtone makes
      // before it starts SetRingtoneService.
      if (ringtoneMenuEnabled && isVoiceCapable()) {
        menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (contextShareEnabled) {
        menu.add(EXPORT_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A tap on a row plays that track and logs a Play analytics event; negative indexes are ignored.
   */
  @Override
  public final void onItemClick(int index) {
    if (index >= 0) {
      playTrack(index);
      buildEventName();
      getString(R.string.Audio180247_activity_title);
      AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180247");
    }
  }

  /**
   * Builds the share or "listening to" text from an item's tags. For title "Song", artist "A" and
   * year "2001" with no album the text is Song (A, 2001); for an album "B" alone it is Song (B).
   * An untitled item uses its url, and a null item or one with neither title nor url formats an
   * empty string into R.string.listening_to.
   */
  private String buildTitle(AudioItem item) {
    String itemTitle;
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        itemTitle = title;

        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
        boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
        boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;

        if (hasArtist || hasAlbum || hasYear) {
          itemTitle += " (";
          if (hasArtist) {
            itemTitle += artist;
            if (hasAlbum) {
              itemTitle += ", " + album;
            }
            if (hasYear) {
              itemTitle += ", " + year;
            }
          } else if (hasAlbum) {
            itemTitle += album;
            if (hasYear) {
              itemTitle += ", " + year;
            }
          } else if (hasYear) {
            itemTitle += year;
          }
          itemTitle += ")";
        }

        // Only titled items append the url, after a space; an untitled item already uses the url
        // in place of a title.
        if (item.shouldShareUrl()) {
          if (itemTitle.length() > 0) {
            itemTitle += " ";
          }
          itemTitle += item.url;
        }
      } else {
        String uri = item.url;
        if ((uri != null) && (uri.length() > 0)) {
          itemTitle = item.url;
        } else {
          itemTitle = "";
        }
      }
    } else {
      itemTitle = "";
    }

    // Every path goes through R.string.listening_to, including the one with an empty itemTitle,
    // which is why callers test the length of the result.
    return getString(R.string.listening_to, itemTitle);
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
   * MAX_AGE_MILLISECS extra. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, which PlaylistManagerReceiver handles.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadPlaylistIntent = new Intent("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.action.LOAD", null, this, Audio180247_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadPlaylistIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadPlaylistIntent);
  }

  /**
   * Fills the info dialog fields for a live stream. With a song title the dialog title becomes the
   * station title, a blank line, then the song; the statistics block lists online state, current
   * and unique listeners, peak, max and bitrate, one per line. A null info, or the object
   * TrackMetadata2.empty() returns (compared by reference), leaves just the item title and an
   * empty block. Artist, album and year are cleared in both cases.
   */
  private void setShoutcastTrackInfo(AudioItem item, TrackMetadata2 info) {
    if ((info != null) && (info != TrackMetadata2.empty())) {
      String lineSeparator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      trackInfoShoutcast = new StringBuilder()
        .append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
        .append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
        .append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
        .append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, info.maxListeners))
        .append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, info.bitrate))
        .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the task state at once, then posts the UI work to the handler so dialog calls run on
   * its thread whichever thread calls the listener. The analytics label follows isNewBadHtml; the
   * error path sets lastBad7Html before calling here, so failed reads are logged as invalid.
   */
  private void showShoutcastTrackInfo(final AudioItem item, final TrackMetadata2 info) {
    metadataTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setShoutcastTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          if (isNewBadHtml(item.url)) {
            AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
          } else {
            AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  // true unless the url is the last one whose 7.html could not be read
  private boolean isNewBadHtml(String url) {
    return (url != null) && !url.equals(lastBad7Html);
  }

  /**
   * Does a File.exists() check on the path the cache service maps the uri to; CacheSyncTask calls
   * it from doInBackground, so the disk check runs off the UI thread.
   */
  private boolean isCached(AudioCacheService cacheService, String uri) {
    // True only with a cache service and the cached file existing on disk.
    return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
  }

  /**
   * Dispatches on the menu group and uses the item id as the playlist row. An id of -1, or a group
   * not listed, goes to super; every listed group returns true even when its guards stop it from
   * doing anything.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean isFinished = false;

    int index = item.getItemId();
    int groupId = item.getGroupId();
    if (index != -1) {
      isFinished = true;
      switch (groupId) {
        // Ringtone, notification and alarm share one flow. Without write-settings access the user
        // is first sent to the system settings screen, and onActivityResult then resumes with the
        // same type and row.
        case RINGTONE_MENU_GROUP:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(RINGTONE_REQUEST, index);
            } else {
              requestWriteSettingsPermission(RINGTONE_REQUEST, index);
            }
          }
          break;
        case NOTIFICATION_MENU_GROUP:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(NOTIFICATION_REQUEST, index);
            } else {
              requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
            }
          }
          break;
        case ALARM_MENU_GROUP:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(ALARM_REQUEST, index);
            } else {
              requestWriteSettingsPermission(ALARM_REQUEST, index);
            }
          }
          break;
        case EXPORT_MENU_GROUP:
          if (contextShareEnabled) {
            // Shares the row's text through ACTION_SEND as plain text. When buildTitle returns an
            // empty string, the station name from StationNameResolver is used instead, and a
            // missing playlist or item shows an error toast without sharing.
            Intent exportIntent = null;
            if (playlist != null) {
              String exportStr = null;
              AudioItem exportItem = playlist.getItem(index);
              if (exportItem != null) {
                String title = buildTitle(exportItem);
                if (title.length() != 0) {
                  exportStr = title;
                } else {
                  exportStr = getString(R.string.listening_to, StationNameResolver.resolve(this, accentColorIndex));
                }

                // create the intent and start the chooser dialog.
                exportIntent = new Intent(Intent.ACTION_SEND);
                exportIntent.setType("text/plain");
                exportIntent.putExtra(Intent.EXTRA_TEXT, exportStr);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (exportIntent != null) {
              startActivity(exportIntent);
            }
          }
          break;
        // Only records the item and opens the progress dialog; the fetch itself starts in
        // onPrepareDialog, which reads gettingTrackInfoItem.
        case INFO_MENU_GROUP:
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(index);
            if (item1 != null) {
              item1.type.isLiveStream();
              gettingTrackInfoItem = item1;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // Only downloadable items that are not live streams qualify. With a bound cache service
        // the download is requested directly, with true as its third argument here and false in
        // the queue case; without one, an intent starts the cache service with AUTOPLAY set to
        // true.
        case DOWNLOAD_CACHE_MENU_GROUP:
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(index);
            if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item1.url, false, true);
              } else {
                // Start a download and play the item when it's ready
                Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }
              buildEventName();
              getString(R.string.Audio180247_activity_title);
              AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180247");
            }
          }
          break;
        // Same checks and paths as the download entry, but with false as the third download
        // argument and AUTOPLAY false in the intent fallback.
        case QUEUE_CACHE_MENU_GROUP:
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(index);
            if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item1.url, false, false);
              } else {
                // Start a download and don't play the item
                Intent downloadIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                downloadIntent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;
        // Needs a bound cache service; unlike download and delete, there is no intent fallback
        // here.
        case STOP_CACHE_MENU_GROUP:
          if ((playlist != null) && (cacheService != null)) {
            AudioItem item1 = playlist.getItem(index);
            if (item1 != null) {
              cacheService.cancelDownload(item1.url);
            }
          }
          break;
        // PLAY and PLAY_NOW behave the same: each plays the row and logs a Play analytics event.
        case PLAY_MENU_GROUP:
          playTrack(index);
          buildEventName();
          getString(R.string.Audio180247_activity_title);
          AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180247");
          break;
        case PLAY_NOW_MENU_GROUP:
          playTrack(index);
          buildEventName();
          getString(R.string.Audio180247_activity_title);
          AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180247");
          break;
        // Acts only on the row that is current in the playlist the service is playing; any other
        // row does nothing. As in playTrack, playerType is set to 0 and resume is turned off
        // before the pause intent is sent.
        case PAUSE_MENU_GROUP:
          if ((audioService != null) && (playlist != null)) {
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
              audioService.playerType = 0;
              audioService.setShouldResume(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
          break;
        case STOP_MENU_GROUP:
          if ((audioService != null) && (playlist != null)) {
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
              audioService.playerType = 0;
              audioService.setShouldResume(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          break;
        // For the current track of the playing list, the player seeks to 0 and the cached progress
        // is reset; for any other row only the stored progress is reset, which needs the cache
        // service. The rows are redrawn only when one of these changes was made.
        case REWIND_MENU_GROUP:
          if ((audioService != null) && (playlist != null)) {
            boolean updateRequired = false;
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
              audioService.playerType = 0;
              audioService.setShouldResume(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
              }

              updateRequired = true;
            } else {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
                updateRequired = true;
              }
            }

            if (updateRequired) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes through the bound cache service, or starts the cache service with a DELETE
        // intent when it is not bound.
        case DELETE_CACHE_MENU_GROUP:
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(index);
            if (item1 != null) {
              if (cacheService != null) {
                cacheService.deleteItem(item1.url);
              } else {
                // Delete cached local file
                Intent deleteIntent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", item1.url);
                startService(deleteIntent);
              }
            }
          }
          break;
        default:
          isFinished = super.onContextItemSelected(item);
          break;
      }
    } else {
      isFinished = super.onContextItemSelected(item);
    }

    return isFinished;
  }

  /**
   * Created with the activity on the UI thread, so runnables posted to it run there; metadata
   * results are passed through it to the dialogs.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /**
   * Reads the stored mode name, with SEQUENTIAL as the default. getString has a default and
   * valueOf either returns a constant or throws, so the fallbacks (the local playlist, then the
   * service, then SEQUENTIAL) are reached only when the preferences object is null. A stored name
   * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getModePreferences();
    if (prefs != null) {
      String shuffleModeStr = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return shuffleMode;
  }

  /**
   * Same lookup order as getShuffleMode, with OFF as the default value and the final fallback.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getModePreferences();
    if (prefs != null) {
      String repeatModeStr = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }

    return repeatMode;
  }

  /**
   * SEQUENTIAL and any unknown mode set the shuffle icon and tint it with inactiveColor; SHUFFLE
   * only tints it with activeColor and leaves the drawable already on the view.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleModeIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
   * stores the mode and, given text, shows a toast. With SHUFFLE the local list is shuffled; the
   * service list is shuffled too unless a local list exists and hasSameOrder reports the two in
   * the same order, which keeps a shared or already matching list from being shuffled a second
   * time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastStr) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }

    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean needToShuffle = true;
        if (playlist != null) {
          needToShuffle = !serviceList.hasSameOrder(playlist);
        }

        if (needToShuffle) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getModePreferences();
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        // commit writes synchronously, so the stored mode is on disk when this method returns.
        e.commit();
      }
    }

    if ((toastStr != null) && (toastStr.length() > 0)) {
      showToast(toastStr);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS shows the plain repeat icon, both tinted
   * with activeColor; OFF and any unknown mode show the plain icon tinted with inactiveColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatModeIndicator != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service takes the mode through setRepeatMode and the local playlist through its field; the
   * mode is then stored and shown like the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastStr) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getModePreferences();
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString(REPEAT_MODE_KEY, repeatMode.name());
        e.commit();
      }
    }

    if ((toastStr != null) && (toastStr.length() > 0)) {
      showToast(toastStr);
    }
  }

  /**
   * Reads both modes again, preferences first, and redraws both indicators.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Null or empty text shows nothing; otherwise the single reused toast gets the new text.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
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
   * OK and Cancel share clickListener, which tells them apart by its which argument; a back-press
   * or outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Connection to AudioService. The binder carries a reference to the service object, so this
   * screen reads player state and hands over playlists by direct calls, while play, pause, stop,
   * next and previous go through startService intents.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;
      updateSeekBar();

      // Is the remote player currently paused?
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Update local playlist if service isn't playing anything
      if ((playlist != null) && (audioService != null)) {
        Playlist nowPlaylist = audioService.getPlaylist();
        if ((nowPlaylist != null) && (nowPlaylist.size() != 0)) {
          // If what is playing matches our playlist, then switch to the live one we just received
          if (playlist.isSamePlaylist(nowPlaylist)) {
            // Adopting the service's object means later local changes to index or order act on the
            // list the player is using.
            playlist = nowPlaylist;
            audioService.playerType = 0;
            audioService.setShouldResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(nowPlaylist);
            }
          }
        } else {
          // A missing or empty service playlist gets this screen's list, so playback can start
          // from here.
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setShouldResume(false);
        }

        // A flagged load starts track 0 once the service is available.
        if (pendingPlaylistLoad) {
          playTrack(0);
          pendingPlaylistLoad = false;
        }
      }

      // update indicators for shuffle and repeat now that the service is bound
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;

      // The cache service gets this screen's cache file name, and a new sync task starts. The task
      // reads cacheService through owner, so it has to start after cacheService is set.
      cacheService.queueSave("Audio180247_cache.dat");
      // Reconcile the rows with the cache and the player now that both can be read
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio180247.this;
      cacheSyncTask.execute();
    }

    // Clears cacheHelper; cacheService itself is nulled only in onStop.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheHelper = null;
    }
  };

  /**
   * Second step of the ringtone flow, needing WRITE_EXTERNAL_STORAGE. If it is already granted,
   * the sound is set at once and the pending pair cleared. Otherwise the permission is requested,
   * after an explanation dialog when the system says a rationale should be shown. The request code
   * is the ringtone type, so onRequestPermissionsResult knows which sound to set and reads the row
   * from pendingTrackIndex.
   */
  private void requestRingtonePermission(int requestType, int trackIndex) {
    // Record type being requested in case permission needs to be asked for
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    // check if write permission granted
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show dialog explaining why we need permission
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // cancel the permissions request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code comes from pendingRequestType, which this method set above.
                ActivityCompat.requestPermissions(Audio180247.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // cancel the permissions request
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, cancelListener);
      } else {
        // ask right now
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestType);
      }
    } else {
      // Maps the request type to the RingtoneManager type that setAsRingtone expects; any other
      // value does nothing before the pending pair is cleared.
      switch (requestType) {
        case RINGTONE_REQUEST:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_REQUEST:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_REQUEST:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Matches the codes requested in requestRingtonePermission. A denial, or an empty grantResults
   * from an interrupted request, sets nothing. The pending pair is cleared afterwards in every
   * case, including codes passed on to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_REQUEST:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_REQUEST:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_REQUEST:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * First step of the ringtone flow when settings cannot be written. After the user confirms, it
   * opens ACTION_MANAGE_WRITE_SETTINGS for this package with WRITE_SETTINGS_REQUEST. The pending
   * pair stays set while the settings screen is open so that onActivityResult can continue.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    // Record type being requested in case permission needs to be asked for
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    // Show dialog explaining why we need permission
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        // cancel the permissions request
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };

    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: uri opens the settings page for this app's own package.
            intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // cancel the permissions request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, cancelListener);
  }

  /**
   * Maps a RingtoneManager type to the name shown in error toasts; any other value throws
   * IllegalArgumentException, so callers pass only the three types.
   */
  private String ringtoneTypeName(int ringtoneType) {
    String retVal = null;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        retVal = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_ALARM:
        retVal = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        retVal = getString(R.string.notification_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return retVal;
  }

  /**
   * Final step: checks the request, then sends the item, the playlist folder and the type to
   * SetRingtoneService. A toast refuses it when external storage is not mounted, there is no
   * playlist, the row is invalid or its item is null, the item is a live stream, or a ringtone is
   * requested on a device that is not voice-capable.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem ringtoneItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          ringtoneItem = playlist.getItem(trackIndex);
        }

        if (ringtoneItem != null) {
          if (ringtoneItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            if (!isVoiceCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
              setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(setRingtoneIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping the playing track
   * selected. Callers assign playlist = newPlaylist first, so the equals test compares the service
   * list with the new one. A service list that neither equals nor is the same playlist as the new
   * one is left alone and nothing is changed.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.beginComparison();
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // Update current track info before changing the service playlist
          int lastTrackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is kept when it still holds the playing item. Otherwise the
          // playing item is looked up in the new list, first as an item and then by uri; with
          // nothing playing the index becomes -1.
          if ((lastTrackIndex == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(lastTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              lastTrackIndex = newPlaylist.indexOf(currentItem);
              if (lastTrackIndex == -1) {
                lastTrackIndex = newPlaylist.indexOfUri(currentItem.url);
              }
            } else {
              lastTrackIndex = -1;
            }
          }

          // The carried-over index is applied only when the new list accepts it as valid;
          // otherwise the new list keeps its own current index.
          if (newPlaylist.isValidIndex(lastTrackIndex)) {
            newPlaylist.setCurrentIndex(lastTrackIndex);
          }
        }

        // The new list takes the player's state, so rows are drawn as playing, paused or stopped.
        newPlaylist.playerState = audioService.getState();
      }

      // This runs even when the service had no playlist, so an idle service gets the new list.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Turns player broadcasts into UI updates, and ignores all of them unless the service is playing
   * this screen's list. STATE_CHANGED sets the buttons, seek bar and blinking for the new state
   * and redraws the rows; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED
   * and ERROR set the title line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
          String stateStr = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
          intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
          // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
          switch (AudioService.PlaybackState.valueOf(stateStr)) {
            case Preparing:
              if (audioService != null) {
                setTitleText(audioService.getNowPlayingText());
              }

              // Update play/pause buttons
              updatePlayPauseButtons(true);

              // Make sure time label is visible
              stopBlinking();

              // set progress to 0 and timer to 0
              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              break;
            case Stopped:
              resetSeekBar();

              // Update play/pause buttons
              updatePlayPauseButtons(false);

              // Make sure time label is visible
              stopBlinking();

              // On stop, the title is cleared unless it already shows the no-track text, which is
              // kept.
              if ((statusText != null)
                && !statusText.equals(getString(R.string.no_track))) {
                setTitleText("");
              }
              break;
            case Playing:
              updateSeekBar();

              // Update play/pause buttons
              updatePlayPauseButtons(true);

              stopBlinking();
              break;
            // Paused shows the play button and makes the elapsed time blink until playback resumes
            // or stops.
            case Paused:
              updatePlayPauseButtons(false);

              startBlinking();
              break;
            default:
              break;
          }

          // Update list
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPos = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          }
        } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String str = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track string. While the player is stopped, other text is
          // blanked unless the current title is the no-track string or null.
          if ((str == null) || (str.length() == 0)) {
            str = getString(R.string.no_track);
          } else {
            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
              if ((statusText != null)
                && !statusText.equals(getString(R.string.no_track))) {
                str = "";
              }
            }
          }
          setTitleText(str);
        } else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
          String str = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
          if (str != null) {
            setTitleText(str);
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

  /**
   * Handles the playlist manager's replies. LOADED and EXPANDED adopt getCurrentPlaylist(), keep
   * the user's modes, sync the service and redraw; LOADED also saves and refreshes the seek bar.
   * NOT_LOADED starts an expand, and an ERROR with status ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // updateService is decided before the playlist field is replaced, by comparing the
        // service's list with the old local one, so the explicit setPlaylist below is skipped when
        // the service holds an unrelated list.
        boolean updateService = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
            updateService = true;
          }
        }

        // Save shuffle and repeat modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The loaded list is taken from Audio180247_PlaylistManager.getCurrentPlaylist(), not from
        // the broadcast intent.
        Playlist p = Audio180247_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;

          // Preserve shuffle and repeat modes
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();
          // savePlaylist publishes this list through setCurrentPlaylist and starts a SAVE to the
          // same file name.
          savePlaylist();

          if (updateService) {
            // Update service with the playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          // Make sure we have a seek bar ready
          updateSeekBar();

          // Is the remote player currently paused?
          if ((audioService != null) && isPlayingThisPlaylist()
            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // if the playlist couldn't be loaded, expand the playlist
        expandPlaylist();
      } else if ("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
            updateService = true;
          }
        }

        // Save shuffle and repeat modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist p = Audio180247_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;

          // Preserve shuffle and repeat modes
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();

          if (updateService) {
            // Update service with the playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }

        // The spinner stops even when no playlist came back.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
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
   * Inflates the controls, wires the buttons and the list, restores dialog and status state, then
   * gets a playlist one of three ways. Expandable lists go through loadPlaylist, with a max age of
   * 0 when restoring track info; fixed lists are built inline from resource arrays; and while the
   * manager is already loading or expanding, only the flags are restored and the spinner resumed.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActivityTitle(R.string.Audio180247_activity_title);

    // inflate the controls and set button handlers
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID keeps the inflated layout's own root id instead of replacing it.
      controlsStub.setInflatedId(View.NO_ID);
      View inflatedView = controlsStub.inflate();
      if (inflatedView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Hookup handlers for controls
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
    ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleModeIndicator != null) {
      shuffleModeIndicator.setOnClickListener(this);
    }
    ImageButton repeatModeIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatModeIndicator != null) {
      repeatModeIndicator.setOnClickListener(this);
    }

    // create recycler view of audio items from the playlist
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The rows do not change the RecyclerView's own size, so adapter updates skip a full relayout
    // of it.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean haveTrackInfo = false;
    if (savedInstanceState != null) {
      // get showing track info
      showingTrackInfo = haveTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

      // A fetch that was in progress also counts as track info, so the playlist is loaded with a
      // max age of 0 in that case too.
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (gettingTrackInfoItem != null) {
        haveTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

      // get play status text
      statusText = savedInstanceState.getString(STATUS_KEY);
      if (statusText != null) {
        setTitleText(statusText);
      }

      // get progress spinner flag to start it later
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);

      needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);

      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
    }

    pendingPlaylistLoad = false;
    if (!Audio180247_PlaylistManager.isLoadingOrExpanding(this)) {
      // Checked again on each fresh load, because the resource arrays decide whether the manager
      // service is needed.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio180247_track_types, R.array.Audio180247_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        long maxAge = ONE_DAY_MS;
        // A max age of 0 is passed whenever track info is open or being fetched.
        if (showingTrackInfo || haveTrackInfo) {
          maxAge = 0;
        }

        loadPlaylist(maxAge);
      } else {
        // Fixed playlists are built here from the resource arrays with the stored modes and shown
        // at once, with no service round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180247/playlist_555936_531164_180247";
        Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio180247_track_files, R.array.Audio180247_track_titles, R.array.Audio180247_track_descriptions, R.array.Audio180247_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      // A restored bundle already carries both flags; a cold start while the manager is busy
      // recomputes them from the resource arrays.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180247_track_types, R.array.Audio180247_track_files);
      }

      if (Audio180247_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Steer hardware volume buttons to music stream instead of notification sounds
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Setup ads
    LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, ll);

    Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null) {
      lastRotation = d.getRotation();
    }

    // -1 asks applyThemeColors to take the active colour from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * An activeColor of -1 takes the toolbar theme's text colour; any other value is used as given.
   * inactiveColor starts equal to it and is then dimmed by ThemeUtils.getInactiveColor when the
   * theme attribute exists. Buttons and labels take the active colour, and both mode indicators
   * the inactive one until updateModeIndicators retints them.
   */
  private void applyThemeColors(int activeColor) {

    if (activeColor == -1) {
      int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
      }
    } else {
      this.activeColor = activeColor;
    }

    inactiveColor = this.activeColor;

    int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), this.activeColor);
    }


    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.activeColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.activeColor);
    }

  }

  /**
   * A toolbarColor of -1 leaves the controls background unchanged; the active colour is always
   * applied.
   */
  @Override
  protected final void applyThemeColors(int toolbarColor, int activeColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(activeColor);
  }

  /** Preferences holding the shuffle and repeat modes. */
  private SharedPreferences getModePreferences() {
    return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Background reconciliation of cache rows against the disk and the player. With a service:
   * cached flags are dropped for files that can no longer be read, queued items start downloading
   * when storage is writable, PLAYING or STREAMING rows that are not the current track become
   * STOPPED, and the current track becomes STREAMING, PLAYING or PAUSED. Without a service only
   * the cached flags are checked. It returns whether any row changed.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground reads the playlist and both services through it.
     */
    Audio180247 owner;

    /**
     * Loops check isCancelled on each row, so the cancel in onStop ends the work early.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean cachesChanged;
      AudioCacheService cacheService = owner.cacheService;
      if ((owner.playlist != null) && (cacheService != null)) {
        boolean storageReadable = NetworkUtils.isStorageReadable();
        boolean storageWritable = NetworkUtils.isStorageWritable();
        if (owner.audioService != null) {
          boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // AudioItem.empty() stands in when the service plays another list, so isSameTrack matches
          // no row.
          AudioItem playingItem = playingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();
          cachesChanged = false;
          int len = owner.playlist.size();
          for (int i = 0; (i < len) && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.url;
              boolean isPlayingItem = item.isSameTrack(playingItem);

              // Sync cache state
              if (cacheService.contains(itemUri)) {
                CacheItem cacheItem = cacheService.getItem(itemUri);
                // The cached flag is cleared when storage is unreadable or the cached file is gone from
                // disk.
                if (cacheItem.cached) {
                  boolean keepItem = storageReadable && owner.isCached(cacheService, itemUri);
                  if (!keepItem) {
                    cacheService.setCached(itemUri, false);
                    cachesChanged = true;
                  }
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads start only when storage is writable, and only for downloadable items that are
                // not live streams.
                if (storageWritable && (cacheState == CacheItem.CacheState.QUEUED)) {
                  // A queued item that is a live stream or not downloadable stays queued without a
                  // download.
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.download(item.url, false, false);
                  }
                } else {
                  // A row left PLAYING or STREAMING from an earlier session, or from another list,
                  // is set back to STOPPED.
                  if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                    if (!playingThisList || !isPlayingItem) {
                      cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                      cachesChanged = true;
                    }
                  }
                }
              }

              // Update playing state
              if (playingThisList && isPlayingItem) {
                // A current item that is neither playing nor paused keeps the cache state it
                // already had.
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                    cachesChanged = true;
                  } else {
                    cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                    cachesChanged = true;
                  }
                } else if (owner.audioService.isPaused()) {
                  cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                  cachesChanged = true;
                }
              }
            }
          }
        } else {
          // With no player bound, only the cached-file check runs, so playing states are left as
          // they are.
          cachesChanged = false;
          int len = owner.playlist.size();
          for (int i = 0; (i < len) && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.url;

              // Sync cache state
              if (cacheService.contains(itemUri) && cacheService.getItem(itemUri).cached) {
                boolean keepItem = storageReadable && owner.isCached(cacheService, itemUri);
                if (!keepItem) {
                  cacheService.setCached(itemUri, false);
                  cachesChanged = true;
                }
              }
            }
          }
        }
      } else {
        // no playlist or cache to check
        cachesChanged = false;
      }

      // The flag is boxed to match the raw AsyncTask signature; onPostExecute unboxes it.
      return new Boolean(cachesChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the rows only when something changed, the task was not cancelled, and the list view
     * is still there.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean cachesChanged = (Boolean) result;
      if (!isCancelled() && cachesChanged && (owner.recyclerView != null)) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * This timer makes the play time text blink when the player is paused.
   */
  private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
    // Each tick applies blinkVisible to the time label and then flips it, so the label alternates
    // visible and invisible on the timer's period.
    @Override
    public final void run() {
      if (currentTimeText != null) {
        if (blinkVisible) {
          currentTimeText.setVisibility(View.VISIBLE);
        } else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }

        blinkVisible = blinkVisible ? false : true;
      }
    }
  });

  private boolean blinkVisible = false;

  /**
   * Started when the player reports Paused, both from broadcasts and when the service or playlist
   * connects.
   */
  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Stops the timer only when the label is known, and then forces the label visible so a stop does
   * not leave it hidden.
   */
  private void stopBlinking() {
    if ((blinkTimer != null) && (currentTimeText != null)) {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, along with the playlist's
   * player state and current index, in the activity's private preferences. refreshList scrolls
   * back to the saved row.
   */
  private void saveListIndex() {
    if (layoutManager != null) {
      int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (completeIndex == RecyclerView.NO_POSITION) {
        completeIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor e = prefs.edit();
        if (e != null) {
          e.putInt(LIST_INDEX_KEY, completeIndex);

          if (playlist != null) {
            e.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
            e.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          e.commit();
        }
      }
    }
  }

  /**
   * Managed dialogs are created once and reused until removed. The progress dialog is removed
   * after each fetch, so the next request builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // trackInfoView is replaced whenever this dialog is created again; onPrepareDialog and
        // onSaveInstanceState read the latest one.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface di, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and removes the dialog; with no
        // task running the cancel does nothing more.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   * The share item is forced into the action bar when sharing is enabled, and removed otherwise.
   * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
   * the menu existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (optionsShareEnabled) {
      MenuItem m = menu.findItem(R.id.share);
      if (m != null) {
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (m != null) {
          m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          m.setIcon(R.drawable.ic_share_black_24dp);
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

  /**
   * Starts a full rebuild. An expander with the key, current modes and class name but no tracks is
   * built and published through setCurrentPlaylist; the manager then gets the resource array ids,
   * the file name and SAVE_AFTER_EXPANDING=true. The reply comes back as PLAYLIST_EXPANDED or
   * ERROR, and the spinner runs until then.
   */
  private void expandPlaylist() {
    Intent i = new Intent("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180247_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio180247/playlist_555936_531164_180247";

    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();

    Audio180247_PlaylistManager.setCurrentPlaylist(builder.build());

    i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180247_track_files);
    i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180247_track_titles);
    i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180247_track_descriptions);
    i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180247_track_types);
    i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(i);
    startRefreshAnimation();
  }

  /**
   * Checks the submenu entries that match the current modes. Any shuffle mode other than
   * SEQUENTIAL checks the "on" entry, and an unknown repeat mode checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu m) {
    MenuItem shuffleModeItem = m.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeMenu != null) {
        int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem itemItem = shuffleModeMenu.findItem(itemId);
        if (itemItem != null) {
          itemItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = m.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId;
        switch (repeatMode) {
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

        MenuItem itemItem = repeatModeMenu.findItem(itemId);
        if (itemItem != null) {
          itemItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(m);
  }

  /**
   * Refresh saves the scroll position before expanding so refreshList can restore it afterwards.
   * Repeat entries need a playlist and are otherwise passed to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isFinished = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        saveListIndex();
        expandPlaylist();
        buildEventName();
        getString(R.string.Audio180247_activity_title);
        AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180247");
        AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
        isFinished = true;
        break;
      case R.id.goto_current_track:
        PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
        isFinished = true;
        break;
      // isFinished stays false for both shuffle entries, so super.onOptionsItemSelected also runs
      // for them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          isFinished = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          isFinished = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          isFinished = true;
        }
        break;
      case R.id.share: {
        // NOTE: there may not yet be a current item to share
        String exportStr = "";
        // A prepared player shares its now-playing text, unless it is the no-track string, plus
        // the url where the item allows it. Without one, the current playlist row is described
        // through buildTitle, and if both give nothing the station name is used.
        if ((audioService != null) && audioService.isPrepared()) {
          // Set text to the "Now Playing:" text in the status area at the top of the page
          String currentItem = audioService.getNowPlayingText();
          if ((currentItem != null) && (currentItem.length() > 0) && !currentItem.equals(getString(R.string.no_track))) {
            exportStr = getString(R.string.listening_to, currentItem);
          }

          AudioItem currentAudioItem = audioService.getCurrentItem();
          if ((currentAudioItem != null) && currentAudioItem.shouldShareUrl()) {
            if (exportStr.length() > 0) {
              exportStr += " ";
            }
            exportStr += currentAudioItem.url;
          }
        } else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            exportStr = buildTitle(playlist.getCurrentItem());
          }
        }

        if (exportStr.length() == 0) {
          // couldn't build the currently playing track string, so use a generic string
          exportStr = getString(R.string.listening_to, StationNameResolver.resolve(this, accentColorIndex));
        }

        // create the intent and start the chooser dialog.
        Intent exportIntent = new Intent(Intent.ACTION_SEND);
        exportIntent.setType("text/plain");
        exportIntent.putExtra(Intent.EXTRA_TEXT, exportStr);
        startActivity(exportIntent);
        isFinished = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        isFinished = true;
        break;
      default:
        break;
    }
    return isFinished || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll position and resets retainingConfig.
   */
  @Override
  protected void onPause() {
    super.onPause();

    // save index and top position
    saveListIndex();
    retainingConfig = false;
  }

  /**
   * Runs before each showing. For DIALOG_TRACK_INFO it copies the trackInfo fields into the view,
   * hiding the heading, divider and value of any empty section and restoring the description
   * scroll. For DIALOG_GETTING_TRACK_INFO it starts the fetch for gettingTrackInfoItem: 7.html
   * statistics for live streams, and embedded tags for asset or remote files.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Filled only while the dialog is meant to be showing and its view exists.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView infoTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (infoTitle != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            infoTitle.setText(trackInfoTitle);
          } else {
            infoTitle.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistValue != null) {
            artistValue.setText(trackInfoArtist);
            artistValue.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistValue != null) {
            artistValue.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumValue != null) {
            albumValue.setText(trackInfoAlbum);
            albumValue.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumValue != null) {
            albumValue.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearValue != null) {
            yearValue.setText(trackInfoYear);
            yearValue.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearValue != null) {
            yearValue.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastValue != null) {
            shoutcastValue.setText(trackInfoShoutcast);
            shoutcastValue.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastValue != null) {
            shoutcastValue.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionValue = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionValue != null) {
            descriptionValue.setText(trackInfoDescription);
            descriptionValue.setVisibility(View.VISIBLE);

            // restore the scroll position of the info text
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the new text has been laid out and the view has
              // its full height.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionValue != null) {
            descriptionValue.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem trackItem = this.gettingTrackInfoItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          // live streams get their info from the server's 7.html page
          if (isNewBadHtml(trackItem.url)) {
            this.gettingTrackInfoItem = trackItem;
            RemoteTrackInfoTask2.DownloadListener2 shoutcastListener = new RemoteTrackInfoTask2.DownloadListener2() {
              @Override
              public void onTrackInfoLoaded(TrackMetadata2 info) {
                showShoutcastTrackInfo(trackItem, info);
              }

              @Override
              public void onError(String url, int code) {
                // A failed read marks this uri as bad, so the next request for it skips the fetch.
                lastBad7Html = trackItem.url;
                showShoutcastTrackInfo(trackItem, TrackMetadata2.empty());
              }
            };
            RemoteTrackInfoTask2 shoutcastTask = new RemoteTrackInfoTask2(shoutcastListener);
            metadataTask = shoutcastTask;
            shoutcastTask.execute(new String[]{trackItem.url});
          } else {
            // A url already known to fail skips the network read and shows the station title with
            // no statistics.
            showShoutcastTrackInfo(trackItem, TrackMetadata2.empty());
          }
        } else {
          this.gettingTrackInfoItem = trackItem;
          // Used by both file fetches. Null tags still show the item's own title and description,
          // with empty artist, album and year.
          MetadataListener tagsListener = new MetadataListener() {
            @Override
            public void onMetadataLoaded(final TrackMetadata tags) {
              metadataTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = ((tags != null) && (tags.title != null) && (tags.title.length() > 0)) ? tags.title : trackItem.title;
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          };
          // Assets are opened with AssetManager.openFd under the playlist folder. openFd throws
          // IOException when the asset is missing or stored compressed, and the catch clears the
          // fetch state and closes the progress dialog.
          if (trackItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
            metadataTask = assetTask;
            try {
              String uri = trackItem.url;
              String folder = playlist != null ? playlist.folder : null;
              // With folder "music" and uri "a.mp3" the path is "music/a.mp3". A null or empty
              // folder uses the uri unchanged.
              String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              this.gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            // Any other file is fetched by its url.
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tagsListener);
            metadataTask = remoteTask;
            remoteTask.execute(new String[]{trackItem.url});
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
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

  /**
   * Saves what onCreate reads back. The scroll offset is read from the live dialog view only while
   * the dialog is showing; otherwise the key is not written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // save getting track info item
    if (gettingTrackInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
    }

    // save last bad 7 html page
    outState.putString(LAST_BAD_7_HTML_KEY, lastBad7Html);

    // save showing track info
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
      }
    }

    // save track info fields
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

    // save progress spinner status
    outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);

    // save need refresh button status
    outState.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);

    // save whether the playlist is expandable
    outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

    // save the status text at the top of the window
    outState.putString(STATUS_KEY, statusText);
  }

  /**
   * Binds with BIND_AUTO_CREATE, the START action and player type 0. The two flags keep a second
   * call from binding again, either while a bind is pending or after it has connected.
   */
  private void requestServiceBinding() {
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent bindIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Counterpart of onStop. It reads the player type, binds the player and cache services,
   * registers each of the three receivers if it is not already registered, and refreshes the seek
   * bar.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playbackMode = PodcastPreferences.getPlayerType(this);

    requestServiceBinding();
    // The cache service is bound on every start; its connection callback starts a new
    // CacheSyncTask.
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // setup intent filters
    if (audioServiceReceiver == null) {
      IntentFilter filters = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
      filters.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filters.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
      filters.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
      filters.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
      filters.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filters);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filters = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
      filters.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
      filters.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filters);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filters = new IntentFilter("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filters.addAction("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filters.addAction("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filters.addAction("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filters.addAction("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.ERROR");
      filters.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filters);
      }
    }

    // update the seek bar
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services and unregisters the receivers. titleText and seekBar are
   * dropped so they are looked up again later, and the spinner and blinking stop with the time
   * label left visible.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // save the playlist unless it is already saved
    if (playlistExpandable && !Audio180247_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelling stops the row loop and keeps onPostExecute from redrawing after the screen has
    // stopped.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // The player service is unbound only when bound; the cache service is unbound every time,
    // matching the bind on every onStart.
    if (serviceBound) {
      // unbind the service
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    unbindService(cacheServiceConnection);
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

    titleText = null;
    seekBar = null;

    stopRefreshAnimation();
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    if (currentTimeText != null) {
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The manager takes the list from setCurrentPlaylist rather than from the intent, so the list is
   * published before the save is requested.
   */
  private void savePlaylist() {
    // save the playlist
    Intent i = new Intent("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.action.SAVE", null, this, Audio180247_PlaylistManager.class);
    i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio180247_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }

  /**
   * Cancels a running info fetch and drops the item being fetched and the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    gettingTrackInfoItem = null;

    audioService = null;
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * row saved by saveListIndex. If a load was flagged and the service is stopped, or paused on
   * another playlist, track 0 starts.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180247));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt(LIST_INDEX_KEY, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      if (pendingPlaylistLoad && (playlist != null) && (audioService != null)) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        pendingPlaylistLoad = false;
      }
    }
  }

  /**
   * Selects the row in the local playlist. Then, when the adapter has an item there and the
   * service is known, it hands the whole playlist to the service and sends a play intent carrying
   * TRACK_INDEX.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setShouldResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
      startService(intent);

      // titleText is dropped so updateSeekBar fetches the new now-playing text from the service.
      titleText = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;

          Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play starts from the local current index, or from 0 when there is no playlist.
          int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          i.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", startIndex);
          i.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
          startService(i);

          buildEventName();
          getString(R.string.Audio180247_activity_title);
          AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180247");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.next) {
        // Next and previous go to the service when it plays this list; otherwise they only move
        // the local playlist's cursor and redraw the rows.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
        // with a toast naming the new mode.
        switch (repeatMode) {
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

  private void updatePlayPauseButtons(boolean isPlaying) {
    // A playing service counts only when it plays this list, so playback of another list shows the
    // play button here.
    isPlaying = ((isPlaying) && isPlayingThisPlaylist());

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * statusText is kept even when the view is missing, so the text is saved in the bundle and shown
   * again after recreation.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleText == null) {
      titleText = (TextView) findViewById(R.id.track_title);
    }
    if (titleText != null) {
      titleText.setText(text);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  /**
   * Puts the seek bar back to 0 and the elapsed time to 0:00.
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
   * Looks the seek bar up again on every call. It is enabled only when the service plays this
   * list; then the maximum is the duration, the position and total time come from the service
   * (with -1 shown as 0:00), the one-second updater starts if playing, and a listener seeks the
   * player while the user drags. Otherwise the bar is disabled.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          if (titleText == null) {
            setTitleText(audioService.getNowPlayingText());
          }

          int seekPos = audioService.getPosition();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          // set the total time
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          // Show progress
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          // clear the timer
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          // if user is scrubbing with seekbar
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags made by the user seek; progress set from code is ignored here.
            if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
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
   * Ticks once a second, copying the service position into the bar and the label and posting
   * itself again while the service is playing. It stops once playback pauses or stops, or once
   * onStop has nulled seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }

          // set next update time
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Only for expandable playlists: refreshes the ad, then expands again if the manager reports
   * EXPANDED, or reloads with a one-day max age if it reports SAVED. Other statuses leave the list
   * as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      // check playlist state
      PlaylistStatus playlistStatus = Audio180247_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(ONE_DAY_MS);
      }
    }
  }

  /**
   * Shows the progress action view on the refresh item. Before the menu exists, it records the
   * request in startProgressWhenReady so onCreateOptionsMenu can start it.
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
   * Removes the progress view and also clears any request still waiting for the menu.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

}
