/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, picking the job
 * from the intent action, and reports each outcome by broadcast. All three jobs share the static
 * current playlist: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND
 * and SAVE need an earlier successful LOAD or a call to setCurrentPlaylist. Each phase change goes
 * through setStatus, which also stores the status in private shared preferences so that readStatus
 * and the isLoading, isSaving and isExpanding helpers can query it from any context. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the running loader or expander and
 * the cancelled field that the worker checks.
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

public class Audio180248_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and callers can reach it through
     * getCurrentPlaylist. Only a successful load, a successful expand or setCurrentPlaylist
     * replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing resets it, so once set it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save and the expander of the latest expansion, so
     * that onDestroy and onStartCommand can cancel that work from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set. Broadcasts read their STATUS extra from here, while
     * the preferences hold the copy that other components read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no STATUS key has been stored yet. Otherwise it parses the enum
     * constant name written by setStatus, and a stored string that is not a constant name makes
     * valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = ctx.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }

        return result;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio180248_PlaylistManager() {
        super("Audio180248_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * An in-progress save is left alone so a file being written is not marked cancelled. Loads
     * that are running or pending are marked CANCELLED, and expansions that are running or pending
     * are cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can take effect while
     * onHandleIntent is still busy with an earlier request. Passing the intent to super still
     * queues CANCEL, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, after which onDestroy repeats the cancellation for any
                // work that is still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time in arrival
     * order, so a later LOAD, EXPAND or SAVE waits until the current one finishes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms). A value of zero or less turns off the age
                // check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before CANCEL arrived is discarded and never becomes current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status stays FRESH, as set in loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so the whole expansion works on one playlist even
                // if the field is replaced in the meantime.
                final Playlist original = currentPlaylist;

                String playlistId = null;
                Playlist result = null;

                if (original != null) {
                    playlistId = original.id;

                    int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");

                    boolean saveAfterExpanding = false;
                    // An empty filename turns off saving after expansion. savePlaylist also
                    // rejects a null or empty name.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read, so a CANCEL that has already arrived
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);

                                // The constructor takes only the id and title, so the remaining
                                // metadata is copied here to carry it over into the expanded
                                // playlist.
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.imageUrl = original.imageUrl;
                                expander.status = original.status;

                                // The expanded playlist becomes current only in the success branch
                                // below, after the cancellation check.
                                result = expander.expand(files, titles, descs, types).getPlaylist();
                            }
                        }
                    }

                    // Cancellation takes priority over a non-null result, so an expansion
                    // cancelled midway is reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers learn of
                        // the expansion first. A failed save then sends ERROR with status
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // A null current playlist or filename is not checked here; savePlaylist turns
                // either one into ERROR_SAVING and an ERROR broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and its stored
     * timestamp is within maxAge; otherwise it returns null and the status shows why. Example:
     * with maxAge 86,400,000 and a file saved 172,800,000 ms ago, age exceeds maxAge, so the
     * status becomes STALE and the result is null. A timestamp later than now gives a negative
     * age, which also counts as STALE unless maxAge is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so time spent reading the file does not add to
                // the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // When the load was cancelled or failed, the status is left as LOADING and null is
                // returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns. A null
     * playlist, a missing filename or an IOException falls through to ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field while the status is SAVING, which is how onDestroy
            // knows not to cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    // Returning here skips the error reporting below.
                    return;
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the new value is written synchronously and readStatus in
     * another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status before calling this. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180248.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Also returns true while an expansion is running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving too, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
}
