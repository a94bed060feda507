/*
 * Runs playlist requests on the IntentService worker thread. LOAD reads a saved playlist and keeps
 * it only if it is recent enough, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each success replaces
 * the shared static currentPlaylist and sends a broadcast; failures go through broadcastError with
 * the status name attached. Status is also persisted in SharedPreferences, so the static is*
 * queries can read it without a service instance, and CANCEL is handled early in onStartCommand.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so both
 * touch loader, expander, cancelled and status; those fields are volatile for that reason.
 */
public class Audio180368_PlaylistManager extends IntentService
{
	/**
	 * The current playlist
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Loader (used for loading and saving)
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	/**
	 * Expander
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Is task cancelled?
	 */
	private volatile boolean cancelled = false;

	/**
	 * Status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio180368_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread.
		super("Audio180368_PlaylistManager");
	}
	
	/**
	 * Gets current playlist
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the loaded playlist only when loading succeeds and the file is young enough;
	 * otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadFromFile(final String playlistFilename, final long maxAgeInMillis)
	{
		Playlist newList = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled or failed loader leaves newList null and does not change status, so
				// the caller's LOADING remains.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long playlistAge = now - loader.timestamp;
					// With the default maxAge of 86,400,000 and a timestamp three hours old, the
					// age is 10,800,000, so the list is FRESH. A maxAge of zero or less accepts
					// any age. A timestamp later than now gives a negative age, which counts as
					// STALE.
					if (maxAgeInMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeInMillis))
					{
						newList = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newList;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxtWrapper)
	{
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxtWrapper.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return stat;
	}
	
	static void setCurrentPlaylist(final Playlist value)
	{
		currentPlaylist = value;
	}

	private void savePlaylist(final Playlist pl, final String filename)
	{
		boolean goodToGo = true;
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// plus an error broadcast.
		if (pl == null || filename == null || "".equals(filename))
			goodToGo = false;
		if (goodToGo)
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Keeping the loader in the field lets onDestroy see it, and onDestroy leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
				return;
			
			if (goodToGo)
			{
				try
				{
					loader.save(this, filename);
					
					// SAVED is stored before the broadcast is sent, so a receiver that calls
					// readStatus sees it.
					setStatus(PlaylistStatus.SAVED);
					Intent bc = new Intent();
					bc.setAction("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					bc.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bc);
				}
				catch (IOException iex)
				{
					iex.printStackTrace();
					goodToGo = false;
				}
			}
		}
		if (!goodToGo)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory status and persists its name under STATUS; commit() writes
	 * synchronously.
	 */
	private void setStatus(final PlaylistStatus value)
	{
		status = value;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", value.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent bc = new Intent();
		bc.setAction("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure happened; filename and playlist id are
		// added only when non-null.
		bc.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bc.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			bc.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bc);
	}
	
	/**
	 * Is expanding playlist?
	 * @param ctxtWrapper
	 * 			      {@link ContextWrapper}
	 * @return Whether or not the manager is expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper ctxtWrapper)
	{
		PlaylistStatus stat = readStatus(ctxtWrapper);
		return stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is busy loading or expanding a playlist?
	 * @param ctxtWrapper
	 * 			      {@link ContextWrapper}
	 * @return Whether or not the manager is busy loading or expanding a playlist
	 */
	static boolean isBusyLoading(final ContextWrapper ctxtWrapper)
	{
		PlaylistStatus stat = readStatus(ctxtWrapper);
		// EXPANDING counts as busy here and in isBusySaving, because an expand replaces
		// currentPlaylist and may end with a save.
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is busy saving or expanding a playlist?
	 * @param ctxtWrapper
	 * 			      {@link ContextWrapper}
	 * @return Whether or not the manager is busy saving or expanding a playlist
	 */
	static boolean isBusySaving(final ContextWrapper ctxtWrapper)
	{
		PlaylistStatus stat = readStatus(ctxtWrapper);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		//Any action in-progress??
		//Special case for "saving"...
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents arrive here one at a time, in order; a null intent or an unmatched action does
		// nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist newList = loadFromFile(filename, maxAgeInMillis);
					// onStartCommand can cancel while the load runs, so cancellation is checked
					// before the result is used.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newList != null)
					{
						if (newList != null)
						{
							Intent bc = new Intent();
							bc.setAction("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new list.
							currentPlaylist = newList;
							bc.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bc);
						}
					}
					else
					{
						//Broadcast loading error
						Intent bc = new Intent();
						bc.setAction("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or
						// LOADING when the loader failed.
						bc.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
						bc.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bc);
					}
				}
			}
			else if ("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newList = null;
				
				//Resource ids of the track data
				final Playlist template = currentPlaylist;
				// Missing extras leave the resource ids at 0.
				int fileResId = 0, titleResId = 0, descResId = 0, typeResId = 0;
				boolean shouldGoOn = true;
				boolean saveAfterExpanding = false;
				String filename = null;
				
				if (template == null)
				{
					shouldGoOn = false;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					fileResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					titleResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					descResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typeResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// The save flag is read unless filename is exactly the empty string; a null
					// filename still lets it be read, and savePlaylist then rejects the save.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				// When template is null, ERROR_EXPANDING has already been broadcast and the
				// template check below skips the expansion.
				if (shouldGoOn && cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					shouldGoOn = false;
				}
				else
				{
					//Expand the appropriate Playlist
					if (template != null)
					{
						boolean justDoIt = true;
						Resources res = getResources();
						if (res == null)
							justDoIt = false;
						
						if (justDoIt)
						{
							// The expander is stored in the field so that onStartCommand and
							// onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(template.id, template.title);
							justDoIt = expander != null;
							
							if (justDoIt)
							{
								String[] files = res.getStringArray(fileResId);
								String[] tracks = res.getStringArray(titleResId);
								String[] descs = res.getStringArray(descResId);
								String[] types = res.getStringArray(typeResId);
								
								// The new playlist keeps the template's id, title, description,
								// author, image URL and status; only the tracks come from the
								// resource arrays.
								expander.description = template.description;
								expander.author = template.author;
								expander.imageUrl = template.imageUrl;
								expander.status = template.status;
								newList = expander.expand(files, tracks,  descs, types).getPlaylist();
							}
						}
					}
				}
				
				//Cancelled?
				if (shouldGoOn)
				{
					// cancel() may have been called from the main thread during expand, so the
					// result is dropped if the expander reports cancellation.
					if (expander != null && expander.isCancelled())
					{
						shouldGoOn = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
					}
				}

				if (shouldGoOn)
				{
					if (newList != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (newList != null)
						{
							Intent bc = new Intent();
							bc.setAction("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newList;
							bc.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", newList.id);
							sendBroadcast(bc);
							// Saving runs after the EXPANDED broadcast, so status then moves to
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(newList, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, template.id);
					}
				}
			}
			else if ("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.action.CANCEL".equals(action))
			{
				//Nothing currently...
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect even while
	 * onHandleIntent is busy. The intent is still passed to super, so it is queued and later
	 * reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180368.PlaylistManager.action.CANCEL".equals(action))
			{
				// This flag is never cleared on this instance, so later requests it handles are
				// reported as cancelled.
				cancelled = true;
				
				// Any load in-progress?
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				//any expander in-progress?
				if (expander != null)
					expander.cancel();

				// Force stopping current execution
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
