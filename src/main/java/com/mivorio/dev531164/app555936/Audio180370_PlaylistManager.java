/*
 * Runs playlist load, expand and save requests as a background service and reports each outcome
 * with a broadcast. IntentService hands it one intent at a time on a worker thread. A process-wide
 * current playlist links the steps: LOAD sets it, EXPAND reads it and replaces it with an expanded
 * copy built from string-array resources, and SAVE writes it to a file. Every status change is
 * stored both in a field and in private shared preferences, so the static status queries can be
 * answered from other components. CANCEL is caught in onStartCommand as it arrives, which flags
 * and stops the work in flight instead of waiting in the queue.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180370_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every caller in the process. Only a successful LOAD, a successful EXPAND or
   * setCurrentPlaylist sets it, and EXPAND and SAVE use it as their source.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can cancel
   * the expansion the worker thread is running.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Replaced by each load and also by each save, so onDestroy checks the status before cancelling
   * it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL and never cleared. Once set, every later LOAD with a file name, or EXPAND with a
   * current playlist, handled by this service instance ends as cancelled.
   */
  private volatile boolean cancelRequested;
  
  public Audio180370_PlaylistManager()
  {
    super("Audio180370_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns null whenever no usable playlist comes back, and the status holds the reason. When the
   * loader itself reports cancel or failure, the status is left as the caller set it, which is
   * LOADING for the LOAD action.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        // Taken before the load, so age is measured from when the load starts, not when it
        // finishes.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if ((loader.isCancelled()) || (loader.hasFailed())) {
          return playlist;
        }
        // A saved playlist older than the allowed age (or dated in the future) is not used
        long age = now - loader.timestamp;
        // A maxAgeMillis of zero or less turns the check off. With the default of one day
        // (86,400,000 ms), a file stamped 25 hours earlier has an age of 90,000,000 and is
        // rejected as STALE.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      }
      catch (FileNotFoundException notFound)
      {
        // This catch must come before the IOException one because FileNotFoundException is its
        // subclass. A missing file reports NOT_FOUND rather than a load error.
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        // Falls through to return null with the error status set.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status rather than the field, so it works from any context and shows the
   * last value written, even after the service has stopped. valueOf throws
   * IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager", 0);
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException from the write all end in
   * ERROR_SAVING and an error broadcast carrying the file name. On success the status becomes
   * SAVED and PLAYLIST_SAVED is broadcast with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        // Returning here skips the error path below.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Sets the field first, then commits to preferences synchronously, so getStatus elsewhere sees
   * the new value as soon as this returns. Later broadcasts read their status extra from the
   * field.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra is the field's current value, so each caller sets the error status before
   * calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Both helpers below read the persisted status, so they report the last state written by any
   * instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A save also uses loader, so a save in progress is left to finish. A pending or running load
    // is cancelled by setting its state directly.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
        // When the extra is absent, a saved playlist may be at most one day old.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any sign of cancellation throws the loaded result away and reports CANCELLED_LOADING.
          // That covers the flag, the loader's state, or an expander cancelled earlier in this
          // instance.
          if ((!cancelRequested) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast so receivers that call getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
              // loader reported failure.
              notLoadedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // A missing or empty file name fails without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local so the whole expansion works on one playlist even if the static field
        // changes meanwhile.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // Each of the four IDs must name a string array. With the default 0, getStringArray
          // throws Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, because "".equals(null) is false. Saving can then
          // be requested without a name, and savePlaylist reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // A cancel received before expansion starts ends the intent here, without building
          // anything.
          if (cancelRequested)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies the source's description, image URL, author and status onto the expander
                // before expand runs.
                Playlist.PlaylistExpander activeExpander = expander;
                activeExpander.description = sourcePlaylist.description;
                activeExpander.imageUrl = sourcePlaylist.imageUrl;
                activeExpander.author = sourcePlaylist.author;
                activeExpander.status = sourcePlaylist.status;
                expandedPlaylist = activeExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // An expander cancelled while running has its result discarded even if it returned one.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Set before the broadcast so receivers that look up the current playlist get the
              // expanded one.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            // Saving runs on the same worker thread after the EXPANDED broadcast. The status then
            // moves on to SAVING, and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist there is nothing to expand, so the broadcast carries neither
          // a file name nor an ID.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static current playlist. If none is set, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, before the intent is queued for
   * onHandleIntent, so CANCEL acts while an earlier intent is still being handled. CANCEL is still
   * passed to super, so it is also queued and then ignored.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev531164.app555936.Audio180370.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelRequested = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service runs onDestroy, which cancels once more any job still pending or
      // running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
