/*
 * Runs playlist loading, expanding and saving as queued background work: onHandleIntent takes
 * LOAD, EXPAND and SAVE intents one at a time, drives a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander, and reports each outcome as a broadcast. Every status change goes
 * through setStatus, which writes it both to a field and to private shared preferences, so the
 * static getStatus helpers let activities check progress without binding to the service. The
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE later read as their
 * input. A CANCEL intent is handled in onStartCommand before it is queued, so it can flag and stop
 * work already in progress.
 */
package com.mivorio.dev531164.app555936;

import static com.mivorio.dev531164.app555936.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180247_PlaylistManager extends IntentService {

  /** Constants **/
  private static final String STATE_TAG = "com.mivorio.dev531164.app555936.Audio180247.PlaylistManager";

  /**
   * Static so it outlives each service instance; a successful load or expansion replaces it.
   */
  private static Playlist  m_currentPlaylist       = null; // Shared in memory with the activities
  /**
   * Volatile because onStartCommand and onDestroy touch it on the main thread while onHandleIntent
   * runs on the worker thread; the same field holds the loader for both loading and saving.
   */
  private volatile Playlist.PlaylistLoader m_playlistLoader = null;
  // Set when a CANCEL action arrives
  private volatile boolean                    m_cancelled       = false;
  private volatile Playlist.PlaylistExpander  m_playlistExpander   = null;

  /**
   * Last status set by this instance; onDestroy checks it so a save's loader is not cancelled, and
   * broadcastError copies its name into the STATUS extra.
   */
  private volatile PlaylistStatus           m_status          = UNKNOWN;

  /**
   * Constructor
   */
  public Audio180247_PlaylistManager() {
    super("Audio180247_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return m_currentPlaylist;
  }

  /**
   * Reads the file and returns the playlist only when its timestamp is within p_maxAge of now; a
   * p_maxAge of zero or less accepts any age. With p_maxAge 86400000 and a file saved 90000000 ms
   * ago, the age exceeds the limit, so the status becomes STALE and null is returned. A cancelled
   * or failed load also returns null and leaves the status unchanged, while the two exceptions set
   * NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String p_fileName, long p_maxAge) {

    m_playlistLoader = new Playlist.PlaylistLoader();

    Playlist l_playlist = null;
    if (m_playlistLoader != null) {
      try {

        // Taken before the load so time spent reading does not count toward the playlist's age.
        long l_currentTime = System.currentTimeMillis();

        m_playlistLoader.load(this, p_fileName);

        if (!m_playlistLoader.isCancelled() && !m_playlistLoader.hasFailed()) {

          long l_playlistAge = l_currentTime - m_playlistLoader.timestamp;
          // A negative age, meaning a timestamp later than now, counts as stale unless the age
          // limit is disabled.
          if (p_maxAge <= 0 || (l_playlistAge >= 0 && l_playlistAge <= p_maxAge)) {
            l_playlist = m_playlistLoader.getPlaylist(this);
            setStatus(FRESH);
          }
          else {
            setStatus(STALE);
          }
        }
      } catch (FileNotFoundException l_ex) {
        setStatus(NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }
    return l_playlist;
  }

  /**
   * Reads the persisted value rather than the instance field, so it works from any context even
   * when no service instance exists; it returns UNKNOWN when nothing is stored, and valueOf throws
   * if the stored name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper p_contextWrapper) {

    PlaylistStatus l_status = UNKNOWN;

    SharedPreferences l_prefs = p_contextWrapper.getSharedPreferences(
            STATE_TAG, MODE_PRIVATE
    );
    if (l_prefs != null && l_prefs.contains(
            "STATUS"
    )) {
      l_status = PlaylistStatus.valueOf(
              l_prefs.getString(
                      "STATUS", UNKNOWN.name()
              )
      );
    }

    return l_status;
  }

  static void setCurrentPlaylist(Playlist p_playlist) {
    m_currentPlaylist = p_playlist;
  }

  /**
   * Writes the playlist to p_fileName and broadcasts PLAYLIST_SAVED with the file name on success.
   * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist p_playlist, String p_fileName) {
    if (p_playlist != null && p_fileName != null && !"".equals(p_fileName)) {
      setStatus(SAVING);

      m_playlistLoader = new Playlist.PlaylistLoader(p_playlist);
      if (m_playlistLoader == null) {
        return;
      }
      try {
        m_playlistLoader.save(this, p_fileName);
        setStatus(SAVED);

        // Broadcast Success
        Intent l_broadcastIntent = new Intent();
        l_broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_SAVED");
        l_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        l_broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", p_fileName);
        sendBroadcast(l_broadcastIntent);

        // Returning here skips the error path below, which both the failed checks and the catch
        // block fall through to.
        return;
      } catch (IOException p_ex) {
        p_ex.printStackTrace();
      }
    }
    setStatus(ERROR_SAVING);
    broadcastError(
            p_fileName, null
    );
  }

  /**
   * Persists the status name with commit, which writes synchronously, so a getStatus call made
   * right after this one already sees the new value.
   */
  private void setStatus(PlaylistStatus p_status) {

    m_status = p_status;

    SharedPreferences l_prefs = getSharedPreferences(
            STATE_TAG, MODE_PRIVATE
    );
    if (l_prefs != null) {
      SharedPreferences.Editor l_editor = l_prefs.edit();
      if (l_editor != null) {
        l_editor.putString(
                "STATUS", p_status.name()
        );
        l_editor.commit();
      }
    }
  }

  /**
   * Callers set the failure status first, because the STATUS extra is read from the field; the
   * file name and playlist id are added only when non-null.
   */
  private void broadcastError(String p_filename, String p_playlistId) {
    // Broadcast Error
    Intent l_broadcastIntent = new Intent();
    l_broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.ERROR");
    l_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    l_broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", m_status.name());
    if (p_filename != null) {
      l_broadcastIntent.putExtra(
              "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", p_filename
      );
    }
    if (p_playlistId != null) {
      l_broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", p_playlistId);
    }
    sendBroadcast(l_broadcastIntent);
  }

  /**
   * These three checks read the persisted status, so they reflect the most recent setStatus call
   * made from any instance.
   */
  static boolean isExpanding(ContextWrapper p_contextWrapper) {
    return (
            getStatus(
                    p_contextWrapper
            ) == EXPANDING
    );
  }

  static boolean isLoadingOrExpanding(ContextWrapper p_contextWrapper) {
    PlaylistStatus l_status = getStatus(
            p_contextWrapper
    );
    return (
            l_status == LOADING || l_status == EXPANDING
    );
  }

  static boolean isSavingOrExpanding(ContextWrapper p_contextWrapper) {
    PlaylistStatus l_status = getStatus(
            p_contextWrapper
    );
    return (
            l_status == SAVING || l_status == EXPANDING
    );
  }

  @Override
  public void onCreate() {

    super.onCreate();
  }

  @Override
  public void onDestroy() {

    // A load that is pending or running is marked cancelled when the service is destroyed; the
    // SAVING check leaves the loader alone during a save. The expander is cancelled whatever the
    // status.
    if (m_status != SAVING && m_playlistLoader != null && (m_playlistLoader.isPending() || m_playlistLoader.isRunning())) {
      m_playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (m_playlistExpander != null && (m_playlistExpander.isPending() || m_playlistExpander.isRunning())) {
      m_playlistExpander.cancel();
    }


    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time. Each action sets LOADING, EXPANDING or SAVING
   * before any work starts, so status checks see the progress at once.
   */
  @Override
  protected void onHandleIntent(Intent p_intent) {

    if (p_intent != null) {
      final String l_action = p_intent.getAction();

      if ("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.action.LOAD".equals(l_action)) {
        final String l_fileName = p_intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
        final long l_maxAge = p_intent.getLongExtra(
                "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS
        );  // default 24 hours

        setStatus(LOADING);

        // A missing or empty file name skips loading and reports ERROR_LOADING.
        if (l_fileName != null && !"".equals(l_fileName)) {

          Playlist l_playlist = loadPlaylist(l_fileName, l_maxAge);

          // Cancellation is checked after the load returns: the flag set by onStartCommand, or a
          // cancelled loader or expander, reports CANCELLED_LOADING even if a playlist was read.
          if (!m_cancelled && (m_playlistLoader == null || !m_playlistLoader.isCancelled()) &&
                  (m_playlistExpander == null || !m_playlistExpander.isCancelled())) {

            if (l_playlist != null) {
              if (l_playlist != null) {
                // Broadcast Success
                Intent l_broadcastIntent = new Intent();
                l_broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_LOADED");
                l_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // We'll need the playlist later so stash it in m_currentPlaylist
                m_currentPlaylist = l_playlist;
                l_broadcastIntent.putExtra(
                        "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", l_fileName
                );
                sendBroadcast(l_broadcastIntent);
              }
            } else {
              // No playlist and no cancellation: the STATUS extra, for example STALE or NOT_FOUND,
              // tells receivers why the load gave nothing.
              Intent l_broadcastIntent = new Intent();
              l_broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              l_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              l_broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", m_status.name());
              l_broadcastIntent.putExtra(
                      "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", l_fileName
              );
              sendBroadcast(l_broadcastIntent);
            }
          } else {
            setStatus(CANCELLED_LOADING);
            broadcastError(
                    l_fileName, null
            );
          }
        } else {
          setStatus(ERROR_LOADING);
          broadcastError(
                  l_fileName, null
          );
        }
      } else if ("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.action.EXPAND".equals(l_action)) {
        setStatus(EXPANDING);
        String l_playlistId = null;
        // Expansion starts from the playlist left by an earlier LOAD or EXPAND; without one, the
        // final else branch reports ERROR_EXPANDING with no playlist id.
        Playlist l_playlist = m_currentPlaylist;
        Playlist l_expandedPlaylist = null;
        if (l_playlist != null) {
          l_playlistId = l_playlist.id;
          // Each of the four ids defaults to 0 when its extra is absent and must name a
          // string-array resource for getStringArray to return it.
          final int l_filesResourceId = p_intent.getIntExtra(
                  "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0
          );
          final int l_titlesResourceId = p_intent.getIntExtra(
                  "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0
          );
          final int l_descriptionsResourceId = p_intent.getIntExtra(
                  "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
          );
          final int l_trackTypesResourceId = p_intent.getIntExtra(
                  "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
          );
          final String l_fileName = p_intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a name that is not
          // empty; a null name passes this test, and savePlaylist then rejects it with
          // ERROR_SAVING.
          final boolean l_saveResult = !("".equals(l_fileName) ) && p_intent.getBooleanExtra(
                  "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
          );

          if (m_cancelled) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, l_playlist.id);
            return;
          } else if (l_playlist != null) {
            Resources l_resources = getResources();
            if (l_resources != null) {
              // The expander gets the id and title here, and the remaining header fields below,
              // before expand receives the four string arrays.
              m_playlistExpander = new Playlist.PlaylistExpander(l_playlist.id, l_playlist.title);
              if (m_playlistExpander != null) {

                final String[] l_files = l_resources.getStringArray(l_filesResourceId);
                final String[] l_titles = l_resources.getStringArray(l_titlesResourceId);
                final String[] l_descriptions = l_resources.getStringArray(l_descriptionsResourceId);
                final String[] l_trackTypes = l_resources.getStringArray(l_trackTypesResourceId);

                m_playlistExpander.author = l_playlist.author;
                m_playlistExpander.description = l_playlist.description;
                m_playlistExpander.status = l_playlist.status;
                m_playlistExpander.imageUrl = l_playlist.imageUrl;
                l_expandedPlaylist = m_playlistExpander.expand(l_files, l_titles, l_descriptions, l_trackTypes).getPlaylist();
              }
            }
          }
          // When no expander was built, for example because getResources returned null,
          // l_expandedPlaylist stays null and ERROR_EXPANDING is reported; only a cancelled
          // expander leads to CANCELLED_EXPANDING.
          if (m_playlistExpander == null || !m_playlistExpander.isCancelled()) {
            if (l_expandedPlaylist != null) {

              setStatus(EXPANDED);
              l_playlist = l_expandedPlaylist;

              if (l_playlist != null) {
                // Broadcast Success
                Intent l_broadcastIntent = new Intent();
                l_broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                l_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // We'll need the playlist later so stash it in m_currentPlaylist
                m_currentPlaylist = l_playlist;
                l_broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", l_playlist.id);
                sendBroadcast(l_broadcastIntent);
              }

              // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
              // SAVING and then to SAVED or ERROR_SAVING.
              if (l_saveResult) {
                savePlaylist(l_playlist, l_fileName);
              }

            } else {
              setStatus(ERROR_EXPANDING);
              broadcastError(null, l_playlistId);
            }
          } else {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, l_playlistId);
          }
        } else {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.action.SAVE".equals(l_action)) {
        // Saves whatever playlist the static field holds; when it is null, savePlaylist reports
        // ERROR_SAVING.
        setStatus(SAVING);
        final String l_fileName = p_intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
        Playlist l_playlist = m_currentPlaylist;
        savePlaylist(l_playlist, l_fileName);
      } else if ("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.action.CANCEL".equals(l_action)) {
        // Do nothing really
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives and before it is queued, so CANCEL can reach
   * work that onHandleIntent is still doing: it sets the flag, marks the loader and expander
   * cancelled and stops the service. The CANCEL intent is still passed on and queued, and
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent p_intent, int p_flags, int startId) {

    if (p_intent != null) {
      final String l_action = p_intent.getAction();

      if ("com.mivorio.dev531164.app555936.Audio180247.PlaylistManager.action.CANCEL".equals(l_action)) {

        m_cancelled = true;

        if (m_playlistLoader != null) {
          m_playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (m_playlistExpander != null) {
          m_playlistExpander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(
            p_intent, p_flags, startId
    );
  }

}
