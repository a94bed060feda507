/*
 * Background service that loads a cached playlist file, expands a playlist from string-array
 * resources and saves it, reporting each outcome by broadcast. IntentService queues the load,
 * expand and save intents and runs them one at a time on a worker thread. A cancel intent is acted
 * on in onStartCommand on the main thread, so it can reach a job that is already running. The
 * working playlist lives in a static field: a successful load or expand stores it and expand and
 * save read it, so one of those, or setCurrentPlaylist, must come first. Each status is also
 * written to shared preferences so the static checks can report it to other components.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180223_PlaylistManager
extends IntentService {

	// ------------------------------------------------------------------------
	public static final String PREFERENCE_FILENAME = "com.mivorio.dev531164.app555936.Audio180223.PlaylistManager";
		/**
		 * Key under which setStatus stores the enum name; getStatus parses it back with valueOf,
		 * so only PlaylistStatus names may be written under it.
		 */
		public static final String PREFS_STATUS = "STATUS";

	// ------------------------------------------------------------------------
		public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev531164.app555936.Audio180223.PlaylistManager"+".broadcast.ERROR";
		public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180223.PlaylistManager"+".broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180223.PlaylistManager"+".broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180223.PlaylistManager"+".broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180223.PlaylistManager"+".broadcast.PLAYLIST_SAVED";
	
	// ------------------------------------------------------------------------
	public static final String EXTRA_PREFIX = "com.mivorio.dev531164.app555936.PlaylistManager";
		/**
		 * The four resource-id extras must name string arrays; a missing one defaults to 0, which
		 * getStringArray rejects with Resources.NotFoundException.
		 */
		public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
		public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
		/**
		 * Maximum cache age for a load; onHandleIntent defaults it to 86,400,000 ms (one day), and
		 * zero or less turns the age check off.
		 */
		public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
		public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
		public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
		public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	// ------------------------------------------------------------------------
	public static final String ACTION_PREFIX = "com.mivorio.dev531164.app555936.Audio180223.PlaylistManager";
		public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
		public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
		public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
		public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + ".action.CANCEL";
		
	
	// ------------------------------------------------------------------------
	private static Playlist currentPlaylist; 	
	/**
	 * In-memory copy of the status, read by broadcastError and onDestroy; setStatus updates it and
	 * the stored preference together.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent on the main thread and read by the worker; nothing here resets it, so
	 * once set it holds for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Latest loader and expander, kept so onStartCommand and onDestroy can cancel the one in
	 * progress; each new job replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio180223_PlaylistManager()
	{
		super("Audio180223_PlaylistManager");
	}

	// ------------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// ------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// ------------------------------------------------------------------------
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
		if (null != prefs)
		{
			// Returns UNKNOWN when nothing is stored; a stored string that is not a constant name
			// makes valueOf throw IllegalArgumentException.
			if (prefs.contains(PREFS_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	// ------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// ------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	// ------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	// ------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so the stored status is current before the next step or
		// broadcast.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor)
			{
				prefsEditor.putString(PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	// ------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader)
		{
			try
			{
				// Get time file changed or saved, try to load the cached playlist
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load that throws nothing sets no status here and returns
				// null, leaving the status as the caller set it (LOADING).
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Treat the cached file as stale if it is older than the maximum age
					long checkExpand = now - playlistLoader.timestamp;
					// A timestamp in the future gives a negative age and also counts as stale;
					// with the one-day default, a file saved 90,000,000 ms ago is STALE and null
					// is returned, while one saved an hour ago is read and marked FRESH.
					if (maxAgeMilliseconds > 0 && (checkExpand < 0 || checkExpand > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Read the loaded file
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			// file does not exist
			catch (FileNotFoundException fnfex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			// catches for IOException 
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}
	
	// ------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty inputs go straight to ERROR_SAVING and an error broadcast carrying the
		// filename, which may be null.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast a message that we saved the playlist
				Intent intent = new Intent();
				intent.setAction(Audio180223_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio180223_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save from falling through to the error status
				// below; an IOException does fall through.
				return;
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast an error that we could not save the playlist
		broadcastError(filename, null);
	}
	
	// ------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast the current status as an error
		Intent intent = new Intent();
		intent.setAction(Audio180223_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status the caller set last, so callers set the failure status first;
		// filename and playlist id are added only when non-null.
		intent.putExtra(Audio180223_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename)	intent.putExtra(Audio180223_PlaylistManager.EXTRA_FILENAME, filename);
		if (null != playlistId)	intent.putExtra(Audio180223_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	// ========================================================================
	// Service Methods
	
	// ------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	// ------------------------------------------------------------------------
	@Override
    public void onDestroy() {
    	// A running save is left to finish, since the loader is only marked cancelled when the
    	// status is not SAVING, while a pending or running expansion is always cancelled.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null)
    		if (playlistLoader.isPending() || playlistLoader.isRunning()) 
    			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	if (playlistExpander != null)
    		if (playlistExpander.isPending() || playlistExpander.isRunning())
    			playlistExpander.cancel();
    	super.onDestroy();
    }
    
	// ------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				// Load the cached playlist file
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
	
					// Let other processes know we loaded the playlist in case
					// the caller wants to check the results
					if (!this.cancelled && (null == playlistLoader || !playlistLoader.isCancelled()) && (null == playlistExpander || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							// Broadcast the successful load
							if (null != playlist)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio180223_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared current playlist before
								// the broadcast, so receivers can read it through
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Audio180223_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio180223_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells receivers why nothing loaded, such as STALE
							// or NOT_FOUND as set inside loadPlaylist.
							broadcastIntent.putExtra(Audio180223_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio180223_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast an error that we could not load the playlist
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast an error that we could not load the playlist
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				boolean saveListAfterExpanding = false;
				// EXPANDING makes both isSavingOrExpanding and isLoadingOrExpanding true until a
				// final status is set.
				setStatus(PlaylistStatus.EXPANDING);
	
				Playlist playlist = null;
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null)
				{
					String playlistId = unexpandedPlaylist.id;
					
					// Expand the playlist then save to cache if available
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so the save is attempted and
					// savePlaylist reports ERROR_SAVING.
					saveListAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!this.cancelled)
					{
						Resources resources;
						if (unexpandedPlaylist != null && (resources = getResources()) != null)
						{
							// The expander builds a new playlist: id, title, author, description,
							// image URL and status come from the current playlist, and the tracks
							// come from the four string arrays.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (null != playlistExpander)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
								playlistExpander.status = unexpandedPlaylist.status;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast an error that we could not expand the playlist
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					// Check if canceled
					if (null != playlistExpander && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast an error that we could not expand the playlist
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							// EXPANDED is set before the broadcast; the optional save afterwards
							// moves the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// Broadcast that we expanded the playlist
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio180223_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before the
								// broadcast, and the save that follows writes that same object.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Audio180223_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcastIntent);
							}
							
							// Save expanded playlist if requested
							if (saveListAfterExpanding)
								savePlaylist(playlist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
	
							// Broadcast an error that we could not expand the playlist
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast an error that we could not expand the playlist
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// SAVING is set here and again inside savePlaylist; the shared current playlist is
				// saved, so a null one ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancel requests are handled in onStartCommand
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (null != intent)
		{
			if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
			{
				// Runs on the main thread when the intent arrives, so these flags reach the job
				// the worker is running and are seen in its checks after load and expand.
				cancelled = true;
				if (null != playlistLoader)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != playlistExpander)
				{
					playlistExpander.cancel();
				}
				// stopSelf with no id stops the service even if other intents are queued, and the
				// super call still queues this cancel intent, which onHandleIntent ignores.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }

}
