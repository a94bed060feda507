/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, picking
 * the job from the intent action. Each job records its progress with setStatus, which updates a
 * volatile field and commits the same value to private SharedPreferences, so the static helpers
 * can read it from any context. A loaded or expanded playlist goes into the static currentPlaylist
 * before its success broadcast is sent, and SAVE writes whatever that field holds. CANCEL is
 * caught in onStartCommand on the main thread and sets flags that the worker checks after its job.
 * Results go out as broadcasts in the default category.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180350_PlaylistManager extends IntentService {

    /**
     * The preferences file holds only PREF_STATUS, as the name of a PlaylistStatus.
     */
    private static final String SHARED_PREFS = "com.mivorio.dev531164.app555936.Audio180350.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This field is static, so it outlives service instances and is shared with callers. It is
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * This field is volatile because the worker thread writes it and main-thread callbacks such as
     * onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This flag is set only by a CANCEL intent and is never cleared. Once set, it stays true for
     * the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * This field holds the latest loader, either a load or a save, so that onDestroy and CANCEL
     * can reach it. savePlaylist reuses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the status that was last committed to preferences, not the instance
     * field, so callers need no handle to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when preferences are missing or no status has been written. Only setStatus
     * writes the key, always as an enum name, which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio180350_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio180350_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop a running load unless we're saving; always stop a running expand
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            // While SAVING, loader holds the save job from savePlaylist, so it is left alone.
            // Otherwise a pending or running load is marked CANCELLED.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Looking for the cancel action?
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL must be seen here because onHandleIntent runs intents one at a time. A queued
            // CANCEL would only arrive after the job it was meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // This stops the service, which also runs onDestroy's cancel logic.
                stopSelf();
            }
        }

        // The intent is still handed to IntentService, so CANCEL is also queued and then ignored
        // by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOAD...
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000L * 60L * 60L * 24L); // default one day
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. It returns
                    // non-null only when FRESH.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked only after the load returns, and it wins over any
                    // result.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting so that receivers calling
                            // getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why no playlist came back, such as STALE or
                        // NOT_FOUND. It is still LOADING if the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                //
                // EXPAND...
                //
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current static playlist. Without one, ERROR_EXPANDING
                // is broadcast with no filename or id.
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // These extras are string-array resource ids. The four arrays are handed to
                    // expand together.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived earlier in this instance skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before it runs so that CANCEL or
                            // onDestroy can stop it mid-expand.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                // The constructor takes only id and title, so the remaining header
                                // fields are copied from the source playlist.
                                expander.status = playlistToExpand.status;
                                expander.description = playlistToExpand.description;
                                expander.title = playlistToExpand.title;
                                expander.author = playlistToExpand.author;
                                expandedPlaylist = expander
                                        .expand(fileNames, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            }
                        }
                    }

                    // A cancelled expander is reported as CANCELLED_EXPANDING even if it produced
                    // a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, as in LOAD.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving happens after the EXPANDED broadcast, so status then moves to
                        // SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends as ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand(), so there's actually
                // nothing to do here...
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist results = null;
        // The new loader replaces the field so that CANCEL and onDestroy act on this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, status stays LOADING and
                // null is returned. The caller then reports CANCELLED_LOADING or a not-loaded
                // broadcast.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // loader.timestamp is the save time in ms. With maxAge 86,400,000 and age
                    // 90,000,000, status becomes STALE, nothing is read and results stays null. A
                    // negative age also counts as stale, and a maxAge of 0 or less skips the
                    // check.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        results = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return results;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // Saving needs a playlist and a non-empty filename. Otherwise control falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This save loader takes over the shared loader field. onDestroy leaves it running
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // saved new playlist...
                setStatus(PlaylistStatus.SAVED);
                // saved becomes true only if save returns without throwing. The SAVED broadcast
                // follows.
                saved = true;
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Every failure path reaches this point: bad input or an IOException.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously, so getStatus in other components sees the new value as soon
        // as this returns.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the instance field, so it reflects the setStatus call made just
        // before this one.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
