/*
 * Runs queued LOAD, EXPAND and SAVE requests for a playlist on the IntentService worker thread,
 * and handles CANCEL at once on the main thread through onStartCommand. Each step is written to a
 * private preferences file by setStatus, so the static queries can read the current status from
 * any ContextWrapper. Results go out as broadcasts, and the playlist itself sits in the static
 * currentPlaylist field. EXPAND and SAVE read currentPlaylist, so a successful LOAD or a
 * setCurrentPlaylist call must come before them, or they end in ERROR_EXPANDING or ERROR_SAVING.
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

public class Audio180269_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts read it for EXTRA_STATUS,
     * while the static queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save. It is volatile because onStartCommand and
     * onDestroy change its state on the main thread while onHandleIntent uses it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    
    /**
     * Static, so it is shared by all service instances and is kept after the service stops. A
     * successful LOAD or EXPAND replaces it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set only by CANCEL and never reset, so LOAD and EXPAND requests this instance handles after
     * a cancel all end as cancelled; a new instance starts with false.
     */
    private volatile boolean cancelled;
    
	/**
	 * Returns UNKNOWN when the file has no status key. The file name must match the one setStatus
	 * writes. A stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains(KEY_STATUS)) {
     	        String statusText = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
     	        status = PlaylistStatus.valueOf(statusText);
        	} 
        }
        
        return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True for SAVING or EXPANDING. During an expand that saves afterwards, the status moves from
	 * EXPANDING through EXPANDED and SAVING to SAVED.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	/**
	 * Lets callers supply a playlist for EXPAND or SAVE without a LOAD; there is no
	 * synchronization with the worker thread.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}	
	
	public Audio180269_PlaylistManager() {
        super("Audio180269_PlaylistManager");
    }
	       
    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {		
		// The loader is left alone while status is SAVING, so an in-progress save is not flagged
		// cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING)  && (playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending()))) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
	
		if ((playlistBuilder != null) && ((playlistBuilder.isPending()) || (playlistBuilder.isRunning()))) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so it can stop a load or expand that is
			// already running. The cancel intent still reaches onHandleIntent through super, where
			// no branch matches it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction(); 
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	
            	if ((fileName == null) || ("".equals(fileName))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);            	
            	} else {
	            	final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
	
	                // Cancellation is checked before the null test, so a cancelled load reports
	                // CANCELLED_LOADING even if loadPlaylist returned a playlist.
	                if (cancelled  || ((playlistFile != null) && (playlistFile.isCancelled()))
	                				|| ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(fileName, null);
	                } else if (playlist == null) {
	                	Intent newIntent = new Intent();
	                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    newIntent.putExtra(EXTRA_STATUS, status.name());
	                    newIntent.putExtra(EXTRA_FILENAME, fileName);
	                    sendBroadcast(newIntent);
	                } else {	                	
	                    Intent newIntent = new Intent();
	                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // currentPlaylist is replaced before the broadcast is sent, so receivers
	                    // can read it. The status stays FRESH as set by loadPlaylist.
	                    currentPlaylist = playlist;
	                    newIntent.putExtra(EXTRA_FILENAME, fileName);
	                    sendBroadcast(newIntent);	            
	                }	            
            	}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = currentPlaylist;
                
                if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);            	
            	} else {
	                // The id is captured here because the local playlist may later be set to null
	                // or replaced by the builder's result, and the error broadcasts still need it.
	                String playlistId = playlist.id;
	                // Missing extras default to 0, which is not a valid resource id, so
	                // getStringArray would throw; callers must supply all four ids.
	                final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String fileName = intent.getStringExtra(EXTRA_FILENAME);                
	                // A null file name passes this test, so savePlaylist receives it, rejects it
	                // and reports ERROR_SAVING.
	                final boolean saveAfterExpanding = ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
	                
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);                	
	                	broadcastError(null, playlist.id);
	                	playlist = null;
	                	return;
	                } else {
		            	Resources res = getResources();
		            	
		            	if (res == null) {
		            		// <CHECK can this actually occur?                  		
		            		playlist = null;
		            		// CHECK>
		            	} else {
			            	playlistBuilder = new Playlist.PlaylistExpander(
			            					playlist.id, playlist.title);
			
			            	if (playlistBuilder == null) {
			            		// <CHECK can this actually occur?                
			            		playlist = null;
			            		// CHECK>
			            	} else {
				            	String[] fileNames = res.getStringArray(fileNamesResId);
				            	String[] titleNames = res.getStringArray(titlesResId);
				            	String[] descriptions = res.getStringArray(descriptionsResId);
				            	String[] trackTypeNames = res.getStringArray(trackTypesResId);
				            	        		             	
				            	// The builder starts with only the id and title, so the rest of
				            	// the playlist's fields are copied across before it expands the
				            	// four parallel arrays.
				            	playlistBuilder.imageUrl = playlist.imageUrl;
				            	playlistBuilder.author = playlist.author;
				            	playlistBuilder.description = playlist.description;
				            	playlistBuilder.status = playlist.status;			        
				            	
				            	playlist = playlistBuilder.expand(fileNames, titleNames, descriptions, trackTypeNames)
				            				.getPlaylist();
			            	}
		            	}
	                }
		            
	            	// Builder cancellation is checked first, so a cancel during build ends as
	            	// CANCELLED_EXPANDING even if getPlaylist returned a playlist.
	            	if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	            	} else if (playlist != null) {
		            	// After a save, the persisted status ends as SAVED or ERROR_SAVING rather
		            	// than EXPANDED.
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
				            currentPlaylist = playlist;
				            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            sendBroadcast(newIntent);
						}
		
		                if (saveAfterExpanding) {
		                	savePlaylist(playlist, fileName);
		                }
	                } else {
		            	// This is reached when resources were null or the builder gave no
		            	// playlist. It reports the id captured before the build.
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);	            	
	            	}
            	}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);                

                // A null currentPlaylist or an empty file name makes savePlaylist report
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, fileName);
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {        
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader(); 
        
        if (playlistFile != null) {
            try {
            	// The time is taken before loading and compared with the loader's timestamp. For
            	// example, with a maximum age of 86,400,000 ms, a file stamped 90,000,000 ms
            	// earlier is STALE and the method returns null.
            	long now = System.currentTimeMillis();
            	
                playlistFile.load(this, fileName);
                // A cancelled or failed load returns null without changing the status.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                	long age = now - playlistFile.timestamp;
                	
                	// A maximum age of 0 or less turns off the age check. A negative age means the
                	// timestamp is after now, and that also counts as stale.
                	if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
	                    playlist = playlistFile.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
                	}
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);              
            }
        }
        
        return playlist;
    }

    /**
     * statusSet stays false on invalid arguments or an IOException, so every path that does not
     * reach SAVED ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {            
    	boolean statusSet = false;

    	if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
	        setStatus(PlaylistStatus.SAVING);                
	        
	        // The new loader replaces playlistFile while status is SAVING, which is why onDestroy
	        // does not cancel it.
	        playlistFile = new Playlist.PlaylistLoader(playlist); 
	        
	        if (playlistFile == null) {
	        	// <CHECK can this actually occur?
	        	return;
	        	// CHECK>
	        }

			try {
				playlistFile.save(this, fileName);
	            setStatus(PlaylistStatus.SAVED);
				statusSet = true;
	
	            Intent newIntent = new Intent();
	            newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            newIntent.putExtra(EXTRA_FILENAME, fileName);
	            sendBroadcast(newIntent);							
	            
			} catch (IOException e) {
	            e.printStackTrace();
			}
    	}
        
        if (!statusSet) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180269.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString(KEY_STATUS, newStatus.name());
            	// commit writes synchronously, so a getStatus call made after setStatus returns
            	// sees the new value.
            	editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS always holds the current status; the file name and the playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	newIntent.putExtra(EXTRA_FILENAME, fileName);
        }
    	if (playlistId != null) {
    		newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        sendBroadcast(newIntent);		            	
    }

    private static final String KEY_STATUS = "STATUS"; 

    /**
     * Callers must use these exact action strings. CANCEL is acted on only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so receivers that match on that category receive
     * it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180269.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
    
}
