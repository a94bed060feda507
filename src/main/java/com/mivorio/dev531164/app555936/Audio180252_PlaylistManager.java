/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. onHandleIntent picks a branch by intent action. Loading
 * and saving go through a Playlist.PlaylistLoader and expansion through a
 * Playlist.PlaylistExpander. A successful load or expansion replaces the static currentPlaylist,
 * which later expand and save requests read. Each step records a PlaylistStatus both in an
 * instance field and in private shared preferences, so the static status checks work from any
 * ContextWrapper. A cancel request is acted on in onStartCommand, on the calling thread, so it can
 * flag work the worker thread is still running.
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

public class Audio180252_PlaylistManager extends IntentService {
    /**
     * Action strings select the branch in onHandleIntent; ACTION_CANCEL_PLAYLIST has an effect
     * only in onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.action.CANCEL";

    /**
     * Each is sent with CATEGORY_DEFAULT: LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries
     * EXTRA_PLAYLIST_ID, and NOT_LOADED carries both the status name and the filename.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent by broadcastError with the current status name, plus the filename or playlist id when
     * either is non-null.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and broadcasts; they are package-private so code in
     * this package can build requests and read results.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The shared preferences file and key that hold the last status name; setStatus writes them
     * and readStatus reads them.
     */
    private static final String PREFERENCE_NAME = "com.mivorio.dev531164.app555936.Audio180252.PlaylistManager";
    private static final String PREFERENCE_STATUS_KEY = "STATUS";

    /**
     * Static, so it is shared by every instance and by callers of the static accessors. It is
     * replaced after a successful load or expansion, and it is the source for both expansion and
     * ACTION_SAVE_PLAYLIST.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Reads the stored status rather than an instance field, so it reflects the last status any
     * instance wrote, and that value stays until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Status of this instance: broadcasts copy its name into EXTRA_STATUS, and onDestroy checks it
     * so that a save in progress is not marked cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on another thread, hence volatile. Nothing resets it, so once set,
     * later loads and expansions in this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The latest loader and expander, kept so onStartCommand and onDestroy can cancel work in
     * progress; savePlaylist also stores its loader in playlistLoader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio180252_PlaylistManager() {
        super("Audio180252_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skips cancelling the loader while status is SAVING, because savePlaylist also uses
        // playlistLoader.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // execute on worker thread when intents are received
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);

                    // Cancellation from any source overrides the load result: the playlist is
                    // dropped and an error broadcast with CANCELLED_LOADING is sent.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a loaded playlist replaces currentPlaylist.
                                currentPlaylist = pl;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result without cancellation sends the status loadPlaylist
                            // left behind: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                            // the loader reported failure.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on a snapshot of currentPlaylist; if there is none,
                // ERROR_EXPANDING is broadcast with a null playlist id.
                final Playlist pl = currentPlaylist;
                String missingPlaylistId = null;

                if (pl != null) {
                    missingPlaylistId = pl.id;
                    // Each resource id defaults to 0 when absent; together the ids select the four
                    // string arrays passed to the expander.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename that is not empty. A null
                    // filename passes this test, and savePlaylist then turns it into ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist exPlaylist = null;

                    // A cancel received before this point stops the expansion without touching
                    // currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its author, status, description and image URL before
                            // expanding.
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);

                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.author = pl.author;
                                playlistExpander.status = pl.status;
                                playlistExpander.description = pl.description;
                                playlistExpander.imageUrl = pl.imageUrl;

                                exPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // The expander's own cancel flag is checked first, so a cancel during expand
                    // reports CANCELLED_EXPANDING even if a playlist was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, missingPlaylistId);
                    } else if (exPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (exPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so receivers calling getCurrentPlaylist see it.
                            currentPlaylist = exPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, exPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the EXPANDED broadcast; it moves the status through
                        // SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(exPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, missingPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, missingPlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The IntentService calls this method after onCreate and it receives intents with
     * higher priority than intents sent to onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel sets the flag and marks the current loader and expander, then stopSelf asks
            // the service to stop, which leads to onDestroy.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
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

        // The intent is still passed on to the queue, where the cancel action does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads through a new PlaylistLoader and returns the playlist only when it is fresh; otherwise
     * it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled or failed load returns null without changing status.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;

                    // Age is measured from a time taken before the load against the loader's
                    // timestamp. For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the result is STALE. A future timestamp (negative age) is also
                    // STALE, and a maxAge of 0 or less accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Writes the playlist through a new PlaylistLoader that wraps it. Success sets SAVED,
     * broadcasts and returns early; every other path falls through to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(pl);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and writes the name with commit, which is synchronous, so readStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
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
     * Returns UNKNOWN when no status is stored; otherwise valueOf maps the stored name back and
     * throws IllegalArgumentException if it matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFERENCE_STATUS_KEY)) {
            readStatus = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }
}
