/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and checks its age, EXPAND builds a larger playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. Each step writes a
 * PlaylistStatus into private shared preferences, so other components can poll it through the
 * static getStatus helpers, and reports its outcome as a broadcast. A static currentPlaylist
 * carries the result of a load or expand into later EXPAND and SAVE intents. CANCEL is intercepted
 * on the main thread in onStartCommand, which flags the running loader or expander before the
 * queued work checks for cancellation.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180240_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; each load or save creates a fresh loader,
     * and each expand creates a fresh expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives any one service instance; it is replaced only after a successful load
     * or expand, and it is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Set by a CANCEL intent; once true on this instance, later LOAD and EXPAND intents handled by
     * the same instance take their cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status, used for the STATUS extra in broadcasts; other components
     * read the persisted copy instead.
     */
    private volatile PlaylistStatus status;

    public Audio180240_PlaylistManager()
    {
        super("Audio180240_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Updates the field first and then persists the name; commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            edit = prefs.edit();

            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException for anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand reads and replaces the current playlist while it
     * runs.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts here because an expand may end in a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the saved
     * timestamp passes the age check; otherwise it returns null with the status set to STALE,
     * NOT_FOUND or ERROR_LOADING, or left at the caller's LOADING when the loader reports cancel
     * or failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Worked example with the default maxAge of 86,400,000: a timestamp two hours
                    // old gives an age of 7,200,000 and is FRESH; one 25 hours old is STALE; a
                    // timestamp in the future gives a negative age and is also STALE.
                    long age = now - loader.timestamp;

                    // A non-positive max age accepts any saved playlist
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; every other path, including
     * an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();

                i.setAction("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(i);

                // This return is what keeps a successful save from reaching the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status so receivers can tell which stage failed; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null) {
            i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        sendBroadcast(i);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone so the file write can finish; a running or pending
        // load is marked cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests act at once instead of waiting in the intent queue
        if ((intent != null) && ("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Sets the flag before stopSelf so the intent now being handled sees it at its next
            // check.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // CANCEL is still passed on and queued; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE_MILLISECS extra, the default is 24 × 60 × 60 × 1000 = 86,400,000
                // ms, one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins over a result, so a playlist that loaded before the cancel is
                // dropped and currentPlaylist keeps its old value.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
                else {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is the one loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed without throwing.
                    i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(i);
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;

                playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                String playlistId = playlist.id;
                // Each of the four ids must be supplied; a missing extra yields 0.
                int sourceFilesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
                int newTitlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
                int newDescriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int newTrackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expanded = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources r = getResources();

                    if (r != null) {
                        // Each expand starts from the current playlist's id and title, and copies
                        // the status, description, author and image URL, so the expanded playlist
                        // keeps that metadata.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            // The four arrays go to expand together as parallel lists.
                            String[] sourceFiles = r.getStringArray(sourceFilesResId);
                            String[] titles = r.getStringArray(newTitlesResId);
                            String[] descriptions = r.getStringArray(newDescriptionsResId);
                            String[] trackTypes = r.getStringArray(newTrackTypesResId);

                            expander.status = playlist.status;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expanded = expander.expand(sourceFiles, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // As with loading, a cancelled expander overrides any result, leaving
                // currentPlaylist unchanged.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expanded != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers see the expanded playlist.
                        currentPlaylist = expanded;
                        i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(i);
                    }

                    // Saving runs after the expanded broadcast, so the status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist;

                // With no current playlist, savePlaylist reports ERROR_SAVING and sends an error
                // broadcast.
                playlist = currentPlaylist;

                String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev531164.app555936.Audio180240.PlaylistManager.action.CANCEL".equals(action)) {
                //Do nothing - handled in onStartCommand
            }
        }
    }
}
