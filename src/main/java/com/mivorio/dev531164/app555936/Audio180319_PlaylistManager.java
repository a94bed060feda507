/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The playlist in use is kept in a static field that all requests share. Each step's status is
 * written to SharedPreferences, so other components can read it through the static getters.
 * Outcomes go out as broadcasts. A cancel request is handled in onStartCommand on the main thread:
 * it sets flags on the active loader and expander, and onHandleIntent checks those flags after the
 * work returns.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180319_PlaylistManager
    extends IntentService {

  /**
   * SharedPreferences file that holds the persisted status under the key "STATUS"; getStatus and
   * setStatus both use this name.
   */
  static final String MY_PREFS_NAME = "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager";

  public static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.action.CANCEL";

  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_SAVED";

  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180319.PlaylistManager.broadcast.ERROR";

  /**
   * Static, so it outlives any one service instance and can be read or replaced by other
   * components. A successful load or expand replaces it; SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Replaced on every load and every save and kept in fields, so that onStartCommand and onDestroy
   * on the main thread can reach the active worker.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public Audio180319_PlaylistManager() {
    super("Audio180319_PlaylistManager");
  }

  /**
   * Only ever set to true, by a cancel request, and it then stays set for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been persisted yet; otherwise it maps the stored enum name
   * back to its constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * A loader is not cancelled while the status is SAVING, so a save in progress can finish
   * writing; a running or pending expander is cancelled in every case.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is used when the caller sends no max age.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default 24 hours
        // A null or empty filename fails before any loader is created; the error broadcast then
        // carries no filename extra when it was null.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist came back.
          if (cancelled
              || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          } else {
            // loadPlaylist has already recorded the reason here (STALE, NOT_FOUND or
            // ERROR_LOADING), or the status is still LOADING if the loader failed; receivers read
            // it from EXTRA_STATUS.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken as a local copy so that a setCurrentPlaylist call during the expand cannot change
        // the source halfway through.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          final String playlistId = sourcePlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving is skipped for an empty filename; a null filename passes this test, but
          // savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // A new expander is made for each request and stored in the field so a cancel
              // arriving on the main thread can reach it.
              playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (playlistExpander != null) {
                // The four arrays come from the resource ids in the intent and go to expand in the
                // same order: files, titles, descriptions, types.
                String[] allTracksFileNames = resources.getStringArray(filesResId);
                String[] allTracksTitles = resources.getStringArray(titlesResId);
                String[] allTracksDescriptions = resources.getStringArray(descriptionsResId);
                String[] allTracksTypes = resources.getStringArray(trackTypesResId);
                // The expanded playlist keeps the source playlist's description, author, image URL and
                // status.
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.author = sourcePlaylist.author;
                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                playlistExpander.status = sourcePlaylist.status;
                expandedPlaylist = playlistExpander.expand(allTracksFileNames, allTracksTitles, allTracksDescriptions, allTracksTypes).getPlaylist();
              }
            }
          }
          // Checked after building, because a cancel from the main thread can land during
          // expand.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(broadcast);
            }
            // The save runs only after the EXPANDED broadcast, so the status then moves on to
            // SAVING and either SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // There was no current playlist to expand, so the error carries neither a filename nor a
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; if none is set, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when it loaded and is fresh, and sets the status for each outcome. The
   * time is read before the load, so the time spent loading does not add to the age.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // When the loader was cancelled or failed, the result stays null and no status is set
        // here.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        } else {
          // a saved playlist older than the allowed age is treated as stale
          long age = now - playlistLoader.timestamp;
          // A maxAge of 0 or less turns off the age check. For example, with maxAge 86,400,000 and
          // a save made 90,000,000 ms ago, the age exceeds the limit and the playlist is STALE. A
          // timestamp in the future (age < 0) also counts as stale.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException ignored) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Checks its inputs, wraps the playlist in a new loader to write it, and broadcasts SAVED on
   * success; an IOException leads to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      boolean allOK = true;
      // This replaces the loader field; because the status is SAVING, onDestroy leaves this loader
      // alone.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          allOK = false;
        }
      }
      if (!allOK) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Updates the in-memory field and then persists the value with commit(), which writes
   * synchronously, so getStatus in another component sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Always carries the current status name; filename and playlist id are added only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
