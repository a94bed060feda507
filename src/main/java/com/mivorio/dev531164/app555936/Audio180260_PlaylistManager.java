/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, keeps
 * the result in a process-wide static playlist, and reports each outcome through broadcasts. Each
 * step records a PlaylistStatus in a field and in private preferences, so the static helpers such
 * as readStatus and isLoadingOrExpanding can check progress from any context. Loading reads a file
 * and checks its age. Expanding builds a new playlist from four string-array resources plus the
 * current playlist's details, and can go on to save it. A cancel request is handled on the calling
 * thread: it sets the cancel flag and stops the active loader or expander, and the worker checks
 * for this after each long step.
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

public class Audio180260_PlaylistManager extends IntentService {
    // Constants.
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while a queued
     * request is still running.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180260.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev531164.app555936.Audio180260.PlaylistManager";
    /**
     * Key under which setStatus stores the status name and readStatus looks it up.
     */
    private static final String PREF_STATUS = "STATUS";
    
    // Current playlist in memory.
    private static Playlist myCurrentPlaylist = null;
    
    // Set when a cancel request arrives; the loading/expanding code
    // checks it to stop early.
    private volatile boolean myCancelled = false;

    // Used to force loading/expanding code to terminate so as to
    // speed up cancelling.
    private volatile Playlist.PlaylistLoader myLoader = null;
    private volatile Playlist.PlaylistExpander myExpander = null;
    
    // Current playlist status.  Also stored in the manager's instance preferences
    // so that it remains accessible across instances.
    private volatile PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
    
    // Constructor.
    public Audio180260_PlaylistManager() {
        super("Audio180260_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the name written by
     * setStatus back to the enum, so a stored string that is not a constant name would make
     * valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences instancePrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (instancePrefs != null) {
            if (instancePrefs.contains(PREF_STATUS)) {
                String statusStr = instancePrefs.getString(PREF_STATUS,
                                        PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(statusStr);
            }
        }
        return readStatus;
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
        myCurrentPlaylist = newPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return myCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a load is still reading or an expand is building tracks, as last written by
     * setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Sets the field first so that broadcasts from this instance report the new value at once. It
     * then commits synchronously, so readStatus in other components sees the value before this
     * method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        myStatus = newStatus;
        SharedPreferences instancePrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (instancePrefs != null) {
            SharedPreferences.Editor instancePrefsEdit = instancePrefs.edit();
            if (instancePrefsEdit != null) {
                instancePrefsEdit.putString(PREF_STATUS, newStatus.name());
                instancePrefsEdit.commit();
            }
        }
    }
    
    /**
     * Returns the playlist only when the load succeeds and the file is young enough; the result is
     * marked FRESH, STALE, NOT_FOUND or ERROR_LOADING. The loader is kept in myLoader so that a
     * cancel request or onDestroy can stop it mid-read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        myLoader = new Playlist.PlaylistLoader();
        if (myLoader != null) {
            try {
                // Taken before the load starts, so the age is measured from when the request began
                // and not from when reading finished.
                long currentTime = System.currentTimeMillis();
                myLoader.load(this, filename);
                // On cancel or failure without an exception, no status is set here, so the
                // caller's LOADING stays and null is returned.
                if ((myLoader.isCancelled() == false)
                    && (myLoader.hasFailed() == false)) {
                    long fileAgeMilliSecs = currentTime - myLoader.timestamp;
                    // A max age of zero or less turns off the check. Example: with one day
                    // (86,400,000 ms) and a file timestamp two hours old, the age is 7,200,000,
                    // which passes, so the status is FRESH. A timestamp in the future gives a
                    // negative age and the status STALE.
                    if ((maxAgeMilliSecs <= 0) || ((fileAgeMilliSecs >= 0) && (fileAgeMilliSecs <= maxAgeMilliSecs))) {
                        loadedPlaylist = myLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast before any loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null)
            || (filename == null)
            || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Save.
        setStatus(PlaylistStatus.SAVING);
        // Reuses the myLoader field. onDestroy leaves this loader alone while the status is
        // SAVING, so a save in progress is not marked cancelled.
        myLoader = new Playlist.PlaylistLoader(playlist);
        if (myLoader != null) {
            boolean errorSaving = false;
            try {
                myLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
            // SAVED is already set on success, so the saved broadcast follows a stored SAVED
            // status.
            if (errorSaving) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
            else {
                // Broadcast to anyone interested!
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            }
        }
    }

    /**
     * Sends whatever status is current, so callers must call setStatus first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error to anyone interested!
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, myStatus.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Force loading and expanding to stop if they are running.
        if (myStatus != PlaylistStatus.SAVING) {
            if ((myLoader != null)
                    && ((myLoader.isPending()) || (myLoader.isRunning()))) {
                myLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if ((myExpander != null)
                && ((myExpander.isRunning()) || (myExpander.isPending()))) {
            myExpander.cancel();
        }
        
        super.onDestroy();
    }

    
    /**
     * Runs on the main thread before the intent is queued. A cancel therefore reaches the worker
     * at once through the volatile fields instead of waiting behind the current request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                myCancelled = true;
                if (myLoader != null) {
                    myLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (myExpander != null) {
                    myExpander.cancel();
                }
                // Stops the service; onDestroy then also cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is validated, so status queries report LOADING as soon
                // as the request is picked up.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; a value of zero or less turns off
                // the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Load and store in instance preferences whatever status
                // occurs in the process.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                
                // Check that we haven't been cancelled yet.
                if ((myCancelled)
                    || ((myLoader != null) && (myLoader.isCancelled()))
                    || ((myExpander != null) && (myExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (loadedPlaylist != null) {
                    // Broadcast successful load.
                    if (loadedPlaylist != null) {
                        Intent playlistLoadedBroadcastIntent = new Intent();
                        playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        myCurrentPlaylist = loadedPlaylist;
                        playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistLoadedBroadcastIntent);
                    }
                }
                else {
                    // Broadcast unsuccessful load.
                    Intent playlistNotLoadedBrodcastIntent = new Intent();
                    playlistNotLoadedBrodcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedBrodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING,
                    // or LOADING when the loader failed without throwing.
                    playlistNotLoadedBrodcastIntent.putExtra(EXTRA_STATUS, myStatus.name());
                    playlistNotLoadedBrodcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistNotLoadedBrodcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the shared playlist, so the rest of this request works on one
                // object even if another thread replaces the static.
                final Playlist currentPlaylist = myCurrentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                Playlist expandedPlaylist = null;
                // Kept so the cancel and failure broadcasts below can name the source playlist
                // even though myExpander is replaced.
                final String currentPlaylistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the extra set to true. A null
                // filename passes this test and is then rejected inside savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterSucessfulExpand = !("".equals(filename))
                                                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                // A cancel that arrived before expanding starts is reported with the source
                // playlist's id, and no expander is created.
                if (myCancelled) {
                    // User cancelled; no playlist is produced, so report it
                    // and stop here.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    // Retrieve resources and start expanding process.
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding, so a cancel request or onDestroy
                        // can stop it while it runs.
                        myExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (myExpander != null) {
                            String[] trackFiles = resources.getStringArray(filesResId);
                            String[] trackTitles = resources.getStringArray(titlesResId);
                            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the source playlist's status, description, author and image
                            // URL onto the expander, alongside the id and title given to its
                            // constructor.
                            myExpander.status = currentPlaylist.status;
                            myExpander.description = currentPlaylist.description;
                            myExpander.author = currentPlaylist.author;
                            myExpander.imageUrl = currentPlaylist.imageUrl;
                            expandedPlaylist = myExpander
                                               .expand(trackFiles, trackTitles, trackDescriptions,
                                                   trackTypes)
                                               .getPlaylist();
                        }
                    }
                }
                
                // Check that we haven't been cancelled yet.
                if ((myExpander != null) && (myExpander.isCancelled())) {
                    // User cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                
                if (expandedPlaylist != null) {
                    // Broadcast success.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedBroadcastIntent = new Intent();
                        playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before broadcasting, so receivers and a
                        // later save request see the expanded version.
                        myCurrentPlaylist = expandedPlaylist;
                        playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(playlistExpandedBroadcastIntent);
                    }
                    // Save if intent says to.
                    if (saveAfterSucessfulExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // Broadcast failure.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist or filename
                // becomes ERROR_SAVING there, with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(myCurrentPlaylist, filename);
            }
        }
    }
}
