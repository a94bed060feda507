/*
 * Runs playlist work on one background worker queue. A load reads a stored playlist file and
 * checks its age, an expand builds a fuller playlist from four string-array resources, and a save
 * writes the current playlist back out. Each outcome goes out as a broadcast carrying a status
 * name, filename or playlist id. The status is kept in a field and also committed to private
 * shared preferences, so the static readers can query it from any component. The loaded or
 * expanded playlist sits in a static field, so an expand or save has something to work on only
 * after a successful load or a setCurrentPlaylist call.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are what the two sides share.
 */
public class Audio180259_PlaylistManager extends IntentService
{
// ******************************************************************************************************************
// Public constants - Intent action and extra constants
// ******************************************************************************************************************

    public static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.action.LOAD";
    /**
     * Needs a playlist already held in currentPlaylist plus the four array resource ids; with
     * EXTRA_SAVE_AFTER_EXPANDING set, the result is also saved under EXTRA_FILENAME.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.action.EXPAND";
    /**
     * Writes whatever currentPlaylist holds to EXTRA_FILENAME; a null playlist or an empty or
     * missing filename ends in ERROR_SAVING.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it takes effect while an earlier
     * intent is still being handled.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.action.CANCEL";

    /**
     * Carries only the filename; receivers read the playlist itself through getCurrentPlaylist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel, with the status the load left
     * (such as STALE or NOT_FOUND) in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS, plus a filename or playlist id when one is known.
     */
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev531164.app555936.Audio180259.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
    /**
     * A long; when absent it defaults to one day, and zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each resource extra is the int id of a string array read with Resources.getStringArray; an
     * absent extra reads as 0, so callers pass all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Has no effect when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

// ******************************************************************************************************************
// Constants - Preference constants
// ******************************************************************************************************************

    private static final String MY_NAME = "com.mivorio.dev531164.app555936.Audio180259.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant name, in the preferences file named by
     * MY_NAME.
     */
    private static final String PREF_STATUS = "STATUS";

// ******************************************************************************************************************
// Variables
// ******************************************************************************************************************

    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value written by setStatus; broadcastError reads it, so a status must be
     * set before each error broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel request and never cleared, so it applies to every later intent handled
     * by this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and each save; onStartCommand and onDestroy reach the running loader
     * through this field to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced on each expand so a cancel from the main thread can stop the expansion in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

// ******************************************************************************************************************
// Lifecycle methods
// ******************************************************************************************************************

    public Audio180259_PlaylistManager() {
        // The name is given to the worker thread; status stays UNKNOWN until the first setStatus
        // call.
        super("Audio180259_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancelling here on the main thread reaches a load or expansion still running on the
            // worker thread, which a queued intent could reach only after that work finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();

                // The cancel intent is still passed to the superclass below and queued, where
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save is left running so the file write is not cut off; only a
        // running or pending load is cancelled on destroy.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

// ******************************************************************************************************************
// Intents and request functions
// ******************************************************************************************************************

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load the playlist file specified by the filename parameter
            // NOTE: The data from the playlist file is returned as a "Playlist" object if able to
            // be successfully loaded/decoded (the loaded Playlist is accessible via the static
            // getCurrentPlaylist() function).
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before any work starts, so isLoadingOrExpanding answers
                // true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
                // Null and empty filenames are both rejected with ERROR_LOADING before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // Any of three signals counts as a cancel: the flag from onStartCommand, the
                    // loader's own state, or an expander left cancelled by an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means the load was stale, missing or failed; the
                        // status it left goes out so receivers can tell which.
                        if (playlist == null) {
                            Intent playListNotLoad = new Intent();
                            playListNotLoad.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playListNotLoad.addCategory(Intent.CATEGORY_DEFAULT);
                            playListNotLoad.putExtra(EXTRA_STATUS, status.name());
                            playListNotLoad.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playListNotLoad);
                        } else {
                            Intent playListload = new Intent();
                            playListload.setAction(BROADCAST_PLAYLIST_LOADED);
                            playListload.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            playListload.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playListload);
                        }
                    }
                }
            }

            // Expand the Playlist using the specified resource ID arrays for the tracks'
            // filenames, titles, descriptions and track types
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The id is captured before playlist can be set to null below, so the error
                // broadcasts can still name it.
                String playlistId = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the intent here, before
                    // any expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander is given only the id and title, so the other
                                // playlist fields are copied onto it before expanding.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    final String[] filenames = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    playlistExpander.description = playlist.description;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.status = playlist.status;
                                    // The expanded result replaces the loaded playlist for the
                                    // rest of this intent.
                                    playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // Cancellation is judged by the expander, which onStartCommand may have
                    // cancelled during expand; otherwise only a null result counts as failure.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent playListExpandIntent = new Intent();
                                playListExpandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playListExpandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playListExpandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(playListExpandIntent);
                            }
                            // Saving follows the EXPANDED broadcast, so receivers get EXPANDED
                            // before SAVED or the save error.
                            if (savePlaylist) savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding with no loaded playlist is an error that carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; when the playlist or filename
                // is missing, only this one takes effect before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static currentPlaylist holds at this moment, whether it came
                // from a load, an expand or setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            }

            if (ACTION_CANCEL.equals(action)) {
                // Ignore
                // Handled in onStartCommand
            }

        }
    }

// ******************************************************************************************************************
// Loading, expanding and saving playlist functions
// ******************************************************************************************************************

    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError, which reads it, matches what is stored.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(MY_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the calling thread, so a readStatus made after
                // any following broadcast sees this status.
                spe.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the load neither fails nor is cancelled and the file is fresh;
     * stale, missing and I/O-error results set that status and return null, while a cancel or a
     * failure without an exception leaves the status unchanged.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from the moment loading
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long ageMillis = now - loader.timestamp;
                    // With the default limit of one day (86,400,000 ms), a timestamp 25 hours old
                    // gives an age of 90,000,000 ms, which is over the limit, so the result is
                    // STALE and null; a timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // The stored playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and is caught before the more general
                // IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Broadcasts SAVED on success; a missing playlist or filename, or an IOException, ends in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy checks for SAVING
            // before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // ok is set only after save returns, so an IOException leaves it false and
                    // falls through to the error path below.
                    ok = true;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS is read from the status field, so callers set the status first; a null filename
     * or playlist id is simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

// ******************************************************************************************************************
// Static getters
// ******************************************************************************************************************

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These readers consult the stored preference rather than a running instance, so they
        // report the last status written even after the service has stopped.
        final PlaylistStatus pls = readStatus(context);
        return (pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus pls = readStatus(context);
        return (pls == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus pls = readStatus(context);
        return (pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(MY_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
