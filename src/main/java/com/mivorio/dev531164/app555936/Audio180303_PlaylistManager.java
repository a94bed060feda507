/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent's action string and reporting each outcome by broadcast.
 * Progress is kept in a volatile status field and also written to private SharedPreferences, so
 * the static helpers can read it from any ContextWrapper without a service instance. The loaded or
 * expanded playlist is held in a static field that later instances read, so EXPAND and SAVE act on
 * whatever LOAD or an earlier EXPAND stored. CANCEL is caught in onStartCommand on the main
 * thread, which sets flags and cancels the active loader or expander while a request is still
 * running on the worker.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180303_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These three are set on the worker thread and reached from onStartCommand and onDestroy on
	 * the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load succeeds and its age is acceptable, and null
	 * otherwise. A missing file sets NOT_FOUND, another IOException sets ERROR_LOADING and a stale
	 * file sets STALE, while a cancelled or failed loader sets nothing, leaving the status at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Kept in the field rather than a local so CANCEL and onDestroy can stop this load while
		// it runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				// Taken before the load so the age is measured from when the request began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					//  Cancelled or failed
				} else {
					//  Loaded, check age
					final long playlistAge = now - loader.timestamp;
					// With maxAgeMillis at 86,400,000 (one day) and a timestamp two days old, the
					// age is 172,800,000 and the playlist is STALE. A timestamp in the future
					// gives a negative age, which is also stale, and a max age of zero or less
					// skips the check.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						//  Too old
						setStatus(PlaylistStatus.STALE);
					} else {
						//  Within max age or no max age
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status so receivers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	public Audio180303_PlaylistManager() {
		super("Audio180303_PlaylistManager");
	}
	
	/**
	 * Reads the status that setStatus saved, giving UNKNOWN when the preferences or the key are
	 * absent.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw
				.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
            ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
        return ps;
	}

	static void setCurrentPlaylist(final Playlist playlist) {

		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Success sets SAVED, broadcasts the
	 * filename and returns, while bad arguments or an IOException fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load-time loader, and onDestroy leaves it running while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Without this return, a successful save would go on into the error handling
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
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		this.status = status;
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager", MODE_PRIVATE);

		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers must set the failure status before calling.
	 * Filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
        }
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper cw) {
		boolean isExpanding = false;
        final PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
	}
	
	/**
	 * Like isExpanding, this reads the persisted status, not the instance field.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		boolean isLoadingOrExpanding = false;
        final PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		boolean isSavingOrExpanding = false;
        final PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}

	@Override
	public void onDestroy() {

		// A save in progress is not cancelled on destroy, but a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
                    (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {

            final String action = intent.getAction();
            
            // LOADING is recorded first, and the max age defaults to one day when the extra is
            // absent.
            if ("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.action.LOAD".equals(action)) {
            	
				setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
            	final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 
																DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                	
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	
                	// Cancellation is checked before the result because CANCEL can arrive on the
                	// main thread during the load, so a cancelled load reports CANCELLED_LOADING
                	// even if it returned a playlist.
                	if (cancelled || 
							(loader != null && loader.isCancelled()) ||
									(expander != null && expander.isCancelled())) {
                		
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		
                	} else if (playlist != null) {
                		
                		if (playlist != null) {
                			final Intent outputIntent = new Intent();
                			outputIntent.setAction("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_LOADED");
                			outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Stored before the broadcast so receivers calling getCurrentPlaylist
                			// see the new playlist.
                			currentPlaylist = playlist;
                			outputIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                			sendBroadcast(outputIntent);
                		}
                		
                	} else {
                		
                		// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                		// ERROR_LOADING, or still LOADING after a failed loader.
                		final Intent outputIntent = new Intent();
                		outputIntent.setAction("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                		outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			outputIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
						outputIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                		sendBroadcast(outputIntent);
                	}
                	
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                
            } else if ("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.action.EXPAND".equals(action)) {
                
				// Expansion works on the current playlist, read once into a local so a concurrent
				// setCurrentPlaylist cannot swap it midway.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				final Playlist thisPlaylist = currentPlaylist;
				
				String playlistId = null;
				Resources resources = null;
				if (thisPlaylist != null) {
					playlistId = thisPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int fileNamesResId = intent.getIntExtra(
											"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int TitlesResId = intent.getIntExtra(
											"com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int DescriptionsResId = intent.getIntExtra(
											"com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int TrackTypesResId = intent.getIntExtra(
											"com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this check, and savePlaylist then rejects it
					// with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
														"com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A CANCEL received before expansion starts ends the request here, with the
					// playlist id in the error.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, thisPlaylist.id);
						return;
					} else if (thisPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							// Stored in the field so CANCEL can reach it, and it takes the source
							// playlist's id, title, status, author, description and image.
							expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
							if (expander != null) {
								
								final String[] fileNames = resources.getStringArray(fileNamesResId);
								final String[] titles = resources.getStringArray(TitlesResId);
								final String[] descriptions = resources.getStringArray(DescriptionsResId);
								final String[] trackTypes = resources.getStringArray(TrackTypesResId);

								expander.status = thisPlaylist.status;
								expander.author = thisPlaylist.author;
								expander.description = thisPlaylist.description;
								expander.imageUrl = thisPlaylist.imageUrl;

								// The four resource arrays are passed as parallel per-track lists.
								playlist = expander.expand(
															fileNames, 
															titles, 
															descriptions, 
															trackTypes).getPlaylist();
							}
						}
					}

					// A cancel during expansion wins over any result it produced.
					if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	    				if (playlist != null) {
	    					final Intent outputIntent = new Intent();
	    					outputIntent.setAction("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Stored before broadcasting, for the same reason as after a load.
	    					currentPlaylist = playlist;
	    					outputIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    					sendBroadcast(outputIntent);
	    				}

	    				// The save runs after the EXPANDED broadcast, so receivers hear of the
	    				// expansion before the save result.
	    				if (saveAfterExpanding) {
	    					savePlaylist(playlist, filename);
	    				}
					} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
            } else if ("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.action.SAVE".equals(action)) {
                
            	// SAVE acts on the static current playlist, and savePlaylist sets SAVING again
            	// itself.
            	setStatus(PlaylistStatus.SAVING);
            	
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
            	
            } else if ("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.action.CANCEL".equals(action)) {
            	//  Handled in onStartCommand()
                ;
            }
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL reaches
	 * the running work at once. cancelled is never cleared, so any later LOAD or EXPAND handled by
	 * this instance reports as cancelled.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
	    if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180303.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
	    }
		// CANCEL is still passed to super, so it is queued and then does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
