/*
 * Runs the LOAD, EXPAND, SAVE and CANCEL intents for one shared playlist, which is kept in a
 * static field. onHandleIntent takes the queued intents one at a time on the worker thread. Each
 * stage is recorded through setStatus, in both a volatile field and a private SharedPreferences
 * entry, so other components can read it through the static getStatus helpers. Results go out as
 * broadcasts that carry the file name, the playlist id or the status name. CANCEL is caught in
 * onStartCommand on the calling thread, so it can flag the loader or expander that is running.
 * EXPAND builds a new playlist from four string-array resources and can go on to save it.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180295_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD =
		"com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE =
		"com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND =
		"com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL =
		"com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.action.CANCEL";

	public static final String EXTRA_STATUS =
		"com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME =
		"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_ERROR =
		"com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILES_RESID =
		"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RESID =
		"com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RESID =
		"com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RESID =
		"com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev531164.app555936.Audio180295.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EP_NAME =
		"com.mivorio.dev531164.app555936.Audio180295.PlaylistManager";

	private static final String EP_MANAGER_STATUS =
		"STATUS";

	/**
	 * Shared by all instances and read through getPlaylist. It is replaced only when a LOAD or
	 * EXPAND succeeds, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the last value given to setStatus. It is volatile because onDestroy and broadcastError
	 * read it while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set in onStartCommand on the main thread and checked by LOAD and EXPAND on the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns a playlist only when the loader finishes uncancelled and without failure, and the
	 * file age is within maxAgeMillis. Otherwise it returns null and sets the status to STALE,
	 * NOT_FOUND or ERROR_LOADING, or leaves the caller's LOADING if the loader failed or was
	 * cancelled without an exception.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis)
	{
		Playlist result = null;

		if ((loader = new Playlist.PlaylistLoader()) != null)
		{
			try
			{
				// The time is taken before load, so the file age does not include the load time.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filePath);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long fileAge = currentTime - loader.timestamp;

					// A maxAgeMillis of zero or less turns the age check off, and a timestamp in
					// the future counts as stale. With the one-day default of 86,400,000 ms, a
					// file two days old has fileAge 172,800,000, which is over the limit, so it
					// gives STALE.
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (result);
	}

	private void savePlaylist(Playlist playlist, String filePath)
	{
		// A null or empty path or a null playlist reports ERROR_SAVING without trying to write.
		if (playlist == null || filePath == null || "".equals(filePath))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so that onDestroy, which skips cancelling while the status
			// is SAVING, lets the write finish.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try
			{
				loader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filePath, null);
			}
		}
	}

	static Playlist getPlaylist()
	{
		return (currentPlaylist);
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, not the field, so any context can call them. The
	 * value may be left over from an earlier run of the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistManagerStatus = getStatus(contextWrapper);

		return (playlistManagerStatus == PlaylistStatus.LOADING
			|| playlistManagerStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistManagerStatus = getStatus(contextWrapper);

		return (playlistManagerStatus == PlaylistStatus.SAVING
			|| playlistManagerStatus == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(EP_NAME, MODE_PRIVATE);

		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		if (preferences != null && preferences.contains(EP_MANAGER_STATUS))
			result = PlaylistStatus.valueOf(preferences.getString(EP_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));

		return (result);
	}

	public Audio180295_PlaylistManager()
	{
		super("Audio180295_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running, while a pending or running load is stopped by
		// setting the loader's state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Intent broadcastIntent;
			final String action = intent.getAction();

//
// LOAD: FILENAME, MAX_AGE_MILLISECS
//
			if (ACTION_LOAD.equals(action))
			{
				Playlist playlist;

				setStatus(PlaylistStatus.LOADING);

				final String filePath = intent.getStringExtra(EXTRA_FILENAME);

				// The default of 24*60*60*1000 is 86,400,000 ms, which is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filePath != null && !"".equals(filePath))
				{
					playlist = loadPlaylist(filePath, maxAgeMillis);

					// Any cancel flag takes priority over the result, so a playlist that loaded
					// fully is still dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
					else if (playlist == null)
					{
						broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
						sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
//
// EXPAND: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, FILENAME, SAVE_AFTER_EXPANDING
//
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist newPlaylist;

				setStatus(PlaylistStatus.EXPANDING);

				// Reads the shared playlist once, so the id and metadata come from one object even
				// if the field is replaced.
				Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					String playlistId = playlist.id;
					newPlaylist = null;
					// A missing extra gives id 0, and getStringArray rejects that with
					// Resources.NotFoundException.
					int playlistFilesResourceId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int playlistTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int playlistDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int playlistTrackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// An empty path turns saving off. A null path passes this check, and
					// savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(filePath)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							if ((playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null)
							{
								String[] files = resources.getStringArray(playlistFilesResourceId);
								String[] titles = resources.getStringArray(playlistTitlesResourceId);
								String[] descriptions = resources.getStringArray(playlistDescriptionsResourceId);
								String[] trackTypes = resources.getStringArray(playlistTrackTypesResourceId);

								// Copies the metadata that the expander constructor does not take,
								// so the expanded playlist keeps it.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.status = playlist.status;

								playlistExpander.imageUrl = playlist.imageUrl;

								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built after a
					// cancel is thrown away.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null)
						{
							broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers see the
						// expansion before any SAVED or error broadcast.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filePath);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
//
// SAVE: FILENAME
//
			else if (ACTION_SAVE.equals(action))
			{
				// If currentPlaylist is null, savePlaylist changes this to ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Runs before the intent is queued, so a load or expansion that is running sees
				// the flag and the cancelled states.
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		// super queues this intent as well, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return (super.onStartCommand(intent, flags, startId));
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(EP_NAME, MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(EP_MANAGER_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status first, as every call site
	 * here does.
	 */
	private void broadcastError(String filePath, String playlistId)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filePath != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filePath);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcastIntent);
	}
}
