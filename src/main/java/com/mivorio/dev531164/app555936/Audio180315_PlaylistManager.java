/*
 * Runs playlist jobs one at a time on the IntentService worker thread, driven by LOAD, EXPAND and
 * SAVE intent actions, and keeps the resulting playlist in a static field that the rest of the app
 * reads and writes. Each step records a PlaylistStatus in private shared preferences, so other
 * components can poll progress through readStatus and the is* helpers without holding a service
 * instance. Results go out as broadcasts: loaded, not loaded, expanded, saved or error. EXPAND
 * needs a current playlist from an earlier LOAD or setCurrentPlaylist, and may then save it.
 * CANCEL is handled in onStartCommand on the main thread, where it sets flags that the worker
 * checks after loading or expanding.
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

/**
 * Manages loading, expanding, and saving of playlists in a background service.
 */
public class Audio180315_PlaylistManager extends IntentService {
		/**
		 * A persistent reference to the current playlist.
		 */
		private static Playlist currentPlaylist;

		/**
		 * Volatile because the worker thread replaces these objects while onStartCommand and
		 * onDestroy, on the main thread, mark them cancelled. Each load or save creates a new
		 * loader, so this field holds only the latest one.
		 */
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;
		/**
		 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
		 * service instance.
		 */
		private volatile boolean cancelled;
		/**
		 * Mirrors the last value passed to setStatus. onDestroy reads it to leave a save running,
		 * and broadcastError sends its name.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


		public Audio180315_PlaylistManager() {
				// Names the worker thread that runs onHandleIntent.
				super("Audio180315_PlaylistManager");
		}


		/**
		 * Accessor for the current playlist.
		 */
		static Playlist getCurrentPlaylist() {
				return currentPlaylist;
		}


		/**
		 * Attempts to load a playlist file. This method will return {@code null} if loading fails.
		 * @param filename The name of the file from which to load the playlist.
		 * @param fileMaxAge The maximum elapsed time since the file was last modified after which the
		 * file is considered stale and will not be loaded. Any value 0 or less causes the file to
		 * be loaded regardless of its age.
		 * @return The {@link Playlist} if successful, or {@code null} if the file could not be loaded.
		 */

		private Playlist loadPlaylist(String filename, long fileMaxAge) {
				// Stays null for stale, missing, failed or cancelled loads.
				Playlist result = null;


				loader = new Playlist.PlaylistLoader();
				if(loader == null) return null;


				try {
						// The time is taken before the load, so the file's age is measured from
						// when the request started.
						long currentTime = System.currentTimeMillis();
						
						loader.load(this, filename);
						
						// Returns without setting a status, so the status stays LOADING as set by
						// the caller.
						if(loader.isCancelled() || loader.hasFailed()) return null;
						
						
						// With the default one-day limit of 86,400,000 ms, a file stamped
						// 90,000,000 ms ago is stale. A timestamp in the future gives a negative
						// age, which is also treated as stale.
						long fileAge = currentTime - loader.timestamp;

						// When fileMaxAge is 0 or less, the age is not checked at all.
						if(fileMaxAge > 0 && (fileAge < 0 || fileAge > fileMaxAge)) {
								// File is outside the allowed age range.
								setStatus(PlaylistStatus.STALE);
						} else {
								result = loader.getPlaylist(this);
								setStatus(PlaylistStatus.FRESH);
						}
				} catch (FileNotFoundException e) {
						// A missing file gets NOT_FOUND rather than ERROR_LOADING, and the STATUS
						// extra of PLAYLIST_NOT_LOADED lets receivers tell the two apart.
						setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_LOADING);
				}

				return result;
		}


		/**
		 * Reads the value that setStatus stores in the same preferences file and key, and returns
		 * UNKNOWN if nothing has been stored yet. The stored name goes through valueOf, so it must
		 * match a PlaylistStatus constant.
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
				SharedPreferences prefs;
				String statusStr;
				PlaylistStatus result = PlaylistStatus.UNKNOWN;


				prefs = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager", Context.MODE_PRIVATE);
				if(prefs != null && prefs.contains("STATUS")) {
						statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
						result = PlaylistStatus.valueOf(statusStr);
				}

				return result;
		}


		/**
		 * Replaces the shared playlist that later EXPAND and SAVE intents will use.
		 */
		static void setCurrentPlaylist(Playlist newPlaylist) {
				currentPlaylist = newPlaylist;
		}
		

		/**
		 * Saves a playlist to a file.
		 * @param playlist The playlist to save.
		 * @param fileName The name of the file in which to save the playlist.
		 */

		private void savePlaylist(Playlist playlist, String fileName) {
				// A null playlist or a null or empty name fails before any loader is created. The
				// error broadcast includes the filename only when it is not null.
				if(playlist == null || fileName == null || "".equals(fileName)) {
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(fileName, null);
						return;
				}


				setStatus(PlaylistStatus.SAVING);

				// The loader built around the playlist also does the writing. It is stored in the
				// field, and onDestroy skips cancelling it while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader == null) return;
				
				try {
						loader.save(this, fileName);
						// SAVED and the PLAYLIST_SAVED broadcast happen only when save returns
						// without an IOException.
						setStatus(PlaylistStatus.SAVED);

						{
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_SAVED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcast);
						}
				}
				catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(fileName, null);
				}
		}


		private void setStatus(PlaylistStatus newStatus) {
				SharedPreferences prefs;


				// The field is updated before the preferences write. commit() writes
				// synchronously, so a readStatus called after this returns sees the new value.
				status = newStatus;

				prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager", Context.MODE_PRIVATE);
				if(prefs != null) {
						SharedPreferences.Editor editor = prefs.edit();
						if(editor != null) {
								editor.putString("STATUS", newStatus.name());
								editor.commit();
						}
				}
		}


		/**
		 * Sends the current status name so receivers learn which step failed. The filename and
		 * playlist id extras are added only when they are not null.
		 */
		private void broadcastError(String filename, String playlistId) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.ERROR");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
				if(filename != null) broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
				if(playlistId != null) broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
				sendBroadcast(broadcast);
		}


		static boolean isExpanding(ContextWrapper context) {
				return readStatus(context) == PlaylistStatus.EXPANDING;
		}


		static boolean isLoading(ContextWrapper context) {
				PlaylistStatus stat = readStatus(context);
				// EXPANDING also counts as loading.
				return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
		}


		static boolean isSaving(ContextWrapper context) {
				PlaylistStatus stat = readStatus(context);
				// EXPANDING also counts as saving, since an expand may end in a save when
				// SAVE_AFTER_EXPANDING is set.
				return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
		}
		
		
		@Override
		public void onCreate() {
				super.onCreate();
		}


		@Override
		public void onDestroy() {
				// Cancel a running loader unless a save is in progress.
				if(status != PlaylistStatus.SAVING) {
						// A running or pending loader is cancelled by writing its state directly.
						// This is skipped while the status is SAVING, so a save in progress is not
						// cut off.
						if (loader != null && (loader.isRunning() || loader.isPending())) {
								loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
						}
				}
				// A running or pending expander is cancelled whatever the status.
				if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
				super.onDestroy();
		}


		@Override
		protected void onHandleIntent(Intent intent) {
				boolean saveAfter;

				if (intent != null) {
						final String action = intent.getAction();

						if ("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.action.LOAD".equals(action)) {
								Playlist		playlist;
								Intent			broadcast;
								String			filename;
								long			fileMaxAge;


								// LOADING is stored before the filename is checked, so pollers see
								// the job as started even if it fails at once.
								setStatus(PlaylistStatus.LOADING);

								filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");

								// The default age limit is 24 hours (86,400,000 ms). A caller that
								// passes 0 or less turns off the age check.
								fileMaxAge = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

								if(filename == null || "".equals(filename)) {
										setStatus(PlaylistStatus.ERROR_LOADING);
										broadcastError(filename, null);
										return;
								}

								playlist = loadPlaylist(filename, fileMaxAge);

								// Checked after loadPlaylist returns. A CANCEL that arrived during
								// the load throws away the result with CANCELLED_LOADING, even if
								// loading succeeded.
								if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
										setStatus(PlaylistStatus.CANCELLED_LOADING);
										broadcastError(filename, null);
										return;
								}

								// A null result covers stale, not-found, I/O-error and failed
								// loads. The STATUS extra says which one, and stays LOADING when
								// the loader failed without an exception.
								if(playlist == null) {
										// broadcast playlist not loaded
										if(playlist == null) {
												// broadcast playlist not loaded
												broadcast = new Intent();
												broadcast.setAction("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
												broadcast.addCategory(Intent.CATEGORY_DEFAULT);
												broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
												broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
												sendBroadcast(broadcast);
										}
								} else {
										// Only a successful load replaces the current playlist. A
										// failed load leaves the previous one in place.
										currentPlaylist = playlist;
										// broadcast playlist loaded
										broadcast = new Intent();
										broadcast.setAction("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_LOADED");
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);
										broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
										sendBroadcast(broadcast);
								}
						}

						else if ("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.action.EXPAND".equals(action)) {
								// Works on currentPlaylist. If none is set, the job ends with
								// ERROR_EXPANDING and an error broadcast with no filename or id.
								setStatus(PlaylistStatus.EXPANDING);

								Playlist		playlist;
								Intent			broadcast;
								String			playlistId;
								String			filename;
								int				filesResId;
								int				titlesResId;
								int				descResId;
								int				trackTypesResId;
								String[]		files;
								String[]		titles;
								String[]		descriptions;
								String[]		trackTypes;




								playlist = currentPlaylist;
								if (playlist != null) {
										// The id is kept separately because playlist is reassigned
										// below, and the error broadcasts still need the original
										// id.
										playlistId = playlist.id;


										// All four resource ids default to 0. Each one is passed
										// to getStringArray, so callers must supply real
										// string-array resources.
										filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);

										titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);

										descResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

										trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

										filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");

										// An empty filename turns off the save. A null filename
										// passes this check, and savePlaylist then rejects it with
										// ERROR_SAVING.
										saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));


										if (cancelled) {
												setStatus(PlaylistStatus.CANCELLED_EXPANDING);
												broadcastError(null, playlist.id);
												playlist = null;
												return;
										}
										else if (playlist != null) {
												// Expand the playlist from the app's string-array resources.
												Resources resources = getResources();
												if (resources != null) {
														// The expander gets the id and title here. The other
														// metadata is copied below so the expanded playlist
														// keeps it.
														expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
														if (expander == null) {
																playlist = null;
														}
														else {
																files = resources.getStringArray(filesResId);
																titles = resources.getStringArray(titlesResId);
																descriptions = resources.getStringArray(descResId);
																trackTypes = resources.getStringArray(trackTypesResId);
																expander.imageUrl = playlist.imageUrl;
																expander.author = playlist.author;
																expander.description = playlist.description;
																expander.status = playlist.status;
																// expand takes the arrays in the order files,
																// titles, descriptions, track types, and the
																// playlist it builds replaces the local one.
																playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
														}
												}
												else {
														playlist = null;
												}
										}
										else {
												playlist = null;
										}

										// A cancel through onStartCommand or onDestroy during
										// expand throws away the result and reports
										// CANCELLED_EXPANDING with the original id.
										if (expander != null && expander.isCancelled()) {
												playlist = null;
												setStatus(PlaylistStatus.CANCELLED_EXPANDING);
												broadcastError(null, playlistId);
										}
										else if (playlist != null) {
												setStatus(PlaylistStatus.EXPANDED);
												if (playlist != null) {
														// The current playlist is replaced before the
														// broadcast, so receivers calling getCurrentPlaylist
														// see the expanded one.
														currentPlaylist = playlist;
														// broadcast playlist expanded
														broadcast = new Intent();
														broadcast.setAction("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
														broadcast.addCategory(Intent.CATEGORY_DEFAULT);
														broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
														sendBroadcast(broadcast);
												}
												// Saving runs after EXPANDED is stored, so the final
												// status becomes SAVED or ERROR_SAVING.
												if (saveAfter) {
														savePlaylist(playlist, filename);
												}
										}
										else {
												setStatus(PlaylistStatus.ERROR_EXPANDING);
												broadcastError(null, playlistId);
										}
								}
								else {
										setStatus(PlaylistStatus.ERROR_EXPANDING);
										broadcastError(null, null);
								}
						}

						else if ("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.action.SAVE".equals(action)) {
								setStatus(PlaylistStatus.SAVING);

								String			filename;

								filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");

								// Saves whatever currentPlaylist holds at this moment. If it is
								// null, the result is ERROR_SAVING and an error broadcast.
								savePlaylist(currentPlaylist, filename);
						}
						else if ("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.action.CANCEL".equals(action)) {
								// Cancelling is handled in onStartCommand.
						}
				}
		}


		/**
 * Handles the cancel action as soon as it arrives; every intent is then passed on to
 * {@link IntentService#onStartCommand}.
 */

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so CANCEL takes effect at once instead of waiting its turn in the queue.
		if(intent != null) {
				final String action = intent.getAction();
				if ("com.mivorio.dev531164.app555936.Audio180315.PlaylistManager.action.CANCEL".equals(action)) {
						cancelled = true;
						if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
						if(expander != null) expander.cancel();
						// Asks the service to stop, which leads to onDestroy running its own
						// cancellation checks.
						stopSelf();
				}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
}
}
