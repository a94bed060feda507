/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent's action, and reports each outcome with a broadcast that
 * carries the filename or playlist id. The latest loaded or expanded playlist is kept in a static
 * field shared with callers. The status is also written to a private SharedPreferences entry, so
 * the static query methods can read it from any ContextWrapper without a service instance. Cancel
 * requests arrive through onStartCommand on the main thread, ahead of the queue, and mark the
 * loader or expander through volatile fields that the worker checks once loading or expanding
 * returns.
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

public class Audio180365_PlaylistManager
        extends IntentService {
  // Playlist actions
  public static final String ACTION_CANCEL =
      "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.action.CANCEL";

  public static final String ACTION_EXPAND  =
      "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.action.EXPAND";
  
  public static final String ACTION_LOAD =
      "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.action.LOAD";

  public static final String ACTION_SAVE =
      "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.action.SAVE";

  // Extras
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  public static final String EXTRA_FILENAME =
      "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";

  public static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";

  /**
   * Read as a long in milliseconds; when absent the load uses 86,400,000 ms (one day), and zero or
   * a negative value turns the age check off.
   */
  public static final String EXTRA_MAX_AGE =
      "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Used only by the expand action, and only when a filename is also supplied.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Carries a PlaylistStatus name() string, so receivers can turn it back into the enum with
   * PlaylistStatus.valueOf.
   */
  public static final String EXTRA_STATUS = 
      "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";

  public static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
  
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Broadcasts
  public static final String BROADCAST_ERROR =
      "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.ERROR";

  public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // **************************************************************************
  // FIELDS
  // **************************************************************************

  // Keeps track of the currently loaded or expanded playlist
  private static Playlist currentPlaylist = null;


  // Flag used to indicate playlist loading or expanding should be cancelled
  private volatile boolean cancelled = false;

  // Responsible for expansion if necessary or null
  private volatile Playlist.PlaylistExpander playlistExpander = null;

  // Responsible for loading or null; also used to save
  private volatile Playlist.PlaylistLoader playlistStore = null;

  // Stores the current playlist status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  // **************************************************************************
  // METHODS
  // **************************************************************************

  // Public constructor
  public Audio180365_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio180365_PlaylistManager");
  }
  

  // **************************************************************************
  // STATIC METHODS
  // **************************************************************************

  // Static method to check if this service is expanding
  static boolean isExpanding(final ContextWrapper context) {
    // Reads the status persisted by setStatus, so it reports the last value written, not a live
    // check of running work.
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }


  // Static method to check if this service is loading or expanding
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING
             || status == PlaylistStatus.EXPANDING);
  }


  // Static method to check if this service is saving or
  // expanding and about to save
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    // EXPANDING counts here because an expand request may end with a save.
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING
             || status == PlaylistStatus.EXPANDING);
  }


  // **************************************************************************
  // INSTANCE METHODS
  // **************************************************************************


  @Override
  public void onCreate() {
    super.onCreate();
  }


  /**
   * A store made for saving is left alone while status is SAVING, so only a load that is still
   * running or pending is marked CANCELLED; the expander is cancelled whenever it is running or
   * pending.
   */
  @Override
  public void onDestroy() {
    // Kill playlistStore execution if necessary
    if (status != PlaylistStatus.SAVING && playlistStore != null) {
      if (playlistStore.isRunning()
          || playlistStore.isPending()) {
        playlistStore.state = Playlist.PlaylistLoader.LoadState.
                            CANCELLED;
      }
    }

    // Kill playlistExpander execution if necessary
    if (playlistExpander != null) {
      if (playlistExpander.isRunning()
          || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }


  /**
   * Runs on the worker thread, one intent at a time in arrival order, so a load, an expand and a
   * save never overlap within one service instance.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // A saved playlist file is being loaded
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        final long playlistMaxAge =
            intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);

        // A null or empty filename fails at once with ERROR_LOADING, and no file is touched.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // Returns null when the file is missing, stale, unreadable or cancelled, and
          // loadPlaylist has usually set a status that says which.
          final Playlist loadedPlaylist = loadPlaylist(filename, playlistMaxAge);

          // Cancellation is checked before the null result, so a cancelled load reports
          // CANCELLED_LOADING rather than NOT_LOADED.
          if (cancelled
              || (playlistStore != null
                  && playlistStore.isCancelled())
              || (playlistExpander != null
                  && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist see
              // the new playlist.
              currentPlaylist = loadedPlaylist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is whatever loadPlaylist set, for example STALE for a file older than the
            // max age or NOT_FOUND for a missing one.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // Expansion of existing playlist is being done
        setStatus(PlaylistStatus.EXPANDING);
        // This local shadows the static field; expansion works from this snapshot, and the static
        // is replaced only after a successful expansion.
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist != null) {
          String playlistId = currentPlaylist.id;
          int filesResId =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = 
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = 
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = 
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename =
              intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING after
          // the expanded broadcast has gone out.
          boolean savePlaylistAfterExpanding =
            (!"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist expandedPlaylist = null;

          // A cancel seen before expansion starts ends the request here, before any expander is
          // created.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            Resources r = getResources();
            if (r != null) {
              playlistExpander =
                  new Playlist.PlaylistExpander(currentPlaylist.id,
                                                currentPlaylist.title);
              // Precondition: each of the four resource ids must name a string array; a missing
              // extra gives id 0, which getStringArray does not resolve.
              if (playlistExpander != null) {
                // Fill in expander arrays and start it expanding
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                
                // Metadata is copied onto the expander so the expanded playlist keeps the source's
                // description, author, image and status.
                playlistExpander.description = currentPlaylist.description;
                playlistExpander.author = currentPlaylist.author;
                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                playlistExpander.status = currentPlaylist.status;
                
                expandedPlaylist = 
                    playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
              }
            }
          }

          // Cancellation during expansion is checked first, so a cancelled run reports
          // CANCELLED_EXPANDING even if a playlist came back.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            // Broadcast cancellation of playlist expansion
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Qualified with the class name because the local currentPlaylist shadows the static
              // field.
              Audio180365_PlaylistManager.currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                       expandedPlaylist.id);
  
              sendBroadcast(broadcastIntent);
            }
  
            // The save runs after the EXPANDED broadcast, so receivers may see EXPANDED and then a
            // SAVED or error broadcast for the same request.
            if (savePlaylistAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // Save action is being performed
        setStatus(PlaylistStatus.SAVING);
        // Saves the shared current playlist; savePlaylist sets ERROR_SAVING if none is loaded or
        // no filename is given.
        savePlaylist(getCurrentPlaylist(),
                     intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // If the cancellation action was specified, just return
        // the onStartCommand method will kill any running threads
      }
    }
  }


  /**
   * Runs on the main thread as soon as the intent arrives, before queued work, which is why
   * cancellation is handled here and not in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // Check for cancellation of any existing threads
      if (ACTION_CANCEL.equals(action)) {
        // A volatile flag, read by the worker after loading and before expanding.
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state =
              Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Shutdown the service since it isn't being used
        stopSelf();
      }
    }

    // super still queues the intent, including CANCEL, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }


  // Internal method to do the actual loading from a file
  private Playlist loadPlaylist(final String filename,
                                final long playlistMaxAge) {
    Playlist playlist = null;

    // Replaces any previous store, so onStartCommand and onDestroy act on this load.
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // Load the playlist and mark it as fresh if it is within the
        // maximum age limit, but only if a max age is provided
        final long now = System.currentTimeMillis();
        // now is taken before load, so the age is measured from when the load began.
        playlistStore.load(this, filename);

        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          // Example with the default max age of 86,400,000 ms: a timestamp 90,000,000 ms old gives
          // STALE and a null result, while one 3,600,000 ms old is returned as FRESH; a timestamp
          // later than now gives a negative age, which also counts as stale.
          long playlistAge = (now - playlistStore.timestamp);
          if (playlistMaxAge > 0 && (playlistAge < 0
                                     || playlistAge > playlistMaxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own status, so callers can tell it apart from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }


  // Internal method to save the specified playlist to the specified file
  private void savePlaylist(final Playlist playlistToSave,
                            final String filename) {
    // Needs a playlist and a non-empty filename; otherwise it reports ERROR_SAVING with whatever
    // filename was passed.
    if (playlistToSave == null
        || filename == null
        || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);

    } else {
      setStatus(PlaylistStatus.SAVING);

      // The store is built around the playlist to save; replacing the field while status is SAVING
      // keeps onDestroy from marking it cancelled.
      playlistStore = new Playlist.PlaylistLoader(playlistToSave);
      if (playlistStore != null) {
        try {
          playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);

        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }


  // All status setting should be done through here
  private void setStatus(final PlaylistStatus newStatus) {
    // The field is set first because broadcastError reads it to fill EXTRA_STATUS.
    this.status = newStatus;
    
    // Store status in shared prefs
    final SharedPreferences prefs =
        getSharedPreferences(
            "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a getStatus call right afterwards sees the new value;
        // the file name and key must match the ones getStatus reads.
        editor.commit();
      }
    }
  }

  
  // All error broadcasts go through here
  private void broadcastError(final String filename,
                              final String playlistId) {
    // Send out error broadcast
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Always reports the current status field, so callers set the status before calling this
    // method.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    sendBroadcast(broadcastIntent);
  }


  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored name back to the
   * enum with valueOf.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus value = PlaylistStatus.UNKNOWN;
    final String defaultStatusName = PlaylistStatus.UNKNOWN.name();
    final SharedPreferences prefs =
        context.getSharedPreferences(
            "com.mivorio.dev531164.app555936.Audio180365.PlaylistManager",
            Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        value = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatusName));
      }
    }

    return value;
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  
  /**
   * Lets other classes replace the shared playlist that the expand and save actions work from.
   */
  static void setCurrentPlaylist(final Playlist newPreference) {
    currentPlaylist = newPreference;
  }
}
