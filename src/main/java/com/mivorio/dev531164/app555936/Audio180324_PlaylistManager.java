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
 * A background IntentService that loads, expands and saves playlists.
 * The current status is kept in SharedPreferences and results are reported as broadcasts.
 */

public class Audio180324_PlaylistManager extends IntentService
{
	/**
	 * Static so the playlist outlives each service instance; an IntentService may be destroyed and
	 * recreated between intents, and other classes reach it through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Once set by a CANCEL intent it stays true for the rest of this instance's life, because
	 * nothing in this class clears it.
	 */
	private volatile boolean cancelled = false;

	public Audio180324_PlaylistManager()
	{
		super("Audio180324_PlaylistManager");
	}

	/**
	 * Returns the current Playlist.
	 *
	 * @return the current Playlist (this is a static/singleton variable, available across all current tasks).
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Loads a Playlist from a file.
	 *
	 * @param filename {@link String} the name of the playlist file
	 * @param maxFileAge the maximum age of the file to load in milliseconds;
	 * if the file is older than this age, it is ignored
	 * @return the resulting {@link Playlist} or {@code null} if no playlist could be loaded
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxFileAge)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			long fileAge = 0;
			try
			{
				// The time is taken before load runs, so the load time itself does not add to
				// the file's age.
				final long thisTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A cancelled or failed loader returns null and leaves the status as the caller
				// set it.
				if ((playlistLoader.isCancelled() != true) && (playlistLoader.hasFailed() != true))
				{
					fileAge = thisTime - playlistLoader.timestamp;
					// A maxFileAge of zero or less turns the age check off. A negative age means
					// the modification time is in the future, and that also counts as stale.
					// Example: with a 86400000 ms limit, a file modified 90000000 ms ago is STALE
					// and null is returned.
					if ((maxFileAge > 0) && ((fileAge < 0) || (fileAge > maxFileAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result  = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} // fall-through to return result
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // fall-through to return result;
		} // fall-through to return result
		return result;
	}

	/**
	 * Retrieves and reads the status of the Manager from SharedPreferences.
	 *
	 * @param context the current {@link ContextWrapper}
	 * @return the status (as a {@link PlaylistStatus} value)
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match setStatus. Persisting the status
		// lets the static checks read it from any context, even with no running instance.
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			// A stored string that names no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf
				(prefs.getString
					("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Sets the value of the current playlist.
	 *
	 * @param newCurrentPlaylist the new {@link Playlist}.
	 */
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Saves a playlist, transparently handling any IOExceptions that may occur.
	 *
	 * @param doc the {@link Playlist} to save
	 * @param filename {@link String} the name of the playlist file
	 */
	private void savePlaylist(final Playlist doc, final String filename)
	{
		boolean savedOK = false;
		// A null doc, or a null or empty filename, skips saving and falls through to ERROR_SAVING
		// below.
		if ((doc != null) && (filename != null) && (!("".equals(filename))))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(doc);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// savedOK is set only after save returns, so an IOException leaves it false
				// and the error path runs.
				savedOK = true;
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		if (savedOK == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts a message about an error or cancellation along with additional information.
	 *
	 * @param filename the {@link String} (file name) relevant to the error or cancellation.
	 * @param playlistId the {@link String} playlist ID relevant to the error or cancellation.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the current status, so callers must call setStatus first.
		// Every caller does this.
		broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns true if the Manager is expanding a playlist, otherwise false.
	 *
	 * @param context the current {@link ContextWrapper}
	 * @return {@code true} if {@link #readStatus(android.content.ContextWrapper)} == {@link PlaylistStatus#EXPANDING}, otherwise {@code false}
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the Manager is loading or expanding a playlist, otherwise false.
	 *
	 * @param context the current {@link ContextWrapper}
	 * @return {@code true} if the Manager is loading or expanding a playlist, otherwise false
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus currentStatus = readStatus(context);
		return (
			(currentStatus == PlaylistStatus.LOADING)
			|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns true if the Manager is saving or expanding a playlist, otherwise false.
	 *
	 * @param context the current {@link ContextWrapper}
	 * @return {@code true} if the Manager is saving or expanding a playlist, otherwise false
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus currentStatus = readStatus(context);
		return (
			(currentStatus == PlaylistStatus.SAVING)
			|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A save is left to finish, but a pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) // Never cancel a save operation
		{
			if (playlistLoader != null)
			{
				if ((playlistLoader.isPending() == true) || (playlistLoader.isRunning() == true))
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if ((playlistExpander.isPending() == true) || (playlistExpander.isRunning() == true))
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@SuppressWarnings("boxing")
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				final long maxFileAge = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!("".equals(filename))))
				{
					final Playlist result = loadPlaylistFile(filename, maxFileAge);
					// The result is discarded if cancellation came in during the load, either
					// through the flag or through the loader's state.
					if ((cancelled != true)
					&& ((playlistLoader == null) || (playlistLoader.isCancelled() != true))
					&& ((playlistExpander == null) || (playlistExpander.isCancelled() != true)))
					{
						if (result != null)
						{
							if (result != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is replaced before the broadcast, so receivers that
								// call getCurrentPlaylist see the new one.
								currentPlaylist = result;
								broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the miss, for example STALE or NOT_FOUND.
							broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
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
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Expand the current playlist from the given resource arrays
			else if ("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandResult = null;
				// This snapshot keeps one playlist for the whole expansion, even if
				// currentPlaylist changes meanwhile.
				final Playlist startingPlaylist = currentPlaylist;
				boolean saveAfterExpanding = false;
				String playlistId = null;
				if (startingPlaylist != null)
				{
					playlistId = startingPlaylist.id;
					// A resource id missing from the intent stays 0, and getStringArray rejects 0
					// with Resources.NotFoundException.
					final int filesResourceId =
						intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId =
						intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId =
						intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId =
							intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so a save can still be requested.
					// savePlaylist then reports ERROR_SAVING.
					if (("".equals(filename)) == false)
					{
						saveAfterExpanding =
							intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylist.id);
						return;
					}
					else
					{
						if (startingPlaylist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander
									(startingPlaylist.id,
									startingPlaylist.title);
								if (playlistExpander != null)
								{
									final String[] filesArray = resources.getStringArray(filesResourceId);
									final String[] titlesArray = resources.getStringArray(titlesResourceId);
									final String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
									final String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
									// The description, image URL, author and status are copied so
									// the expanded playlist keeps the starting playlist's
									// settings.
									playlistExpander.description = startingPlaylist.description;
									playlistExpander.imageUrl = startingPlaylist.imageUrl;
									playlistExpander.author = startingPlaylist.author;
									playlistExpander.status = startingPlaylist.status;
									expandResult = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
								}
							}
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ((startingPlaylist != null) && (playlistExpander != null) && (playlistExpander.isCancelled() == true))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (((expandResult != null) && (expandResult != null)))
				{
					setStatus(PlaylistStatus.EXPANDED);
					if ((expandResult != null) && (expandResult != null))
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is replaced before the broadcast, so receivers see the
						// expanded playlist.
						currentPlaylist = expandResult;
						broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expandResult.id);
						sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so a failed save does not undo
					// the expansion.
					if (saveAfterExpanding == true)
					{
						savePlaylist(expandResult, intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME"));
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing - cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null)
		&& ("com.mivorio.dev531164.app555936.Audio180324.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// reaches the running job at once instead of waiting behind it. The CANCEL intent is
			// still queued, and onHandleIntent ignores it.
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// After stopSelf, onDestroy cancels any loader or expander that is still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
