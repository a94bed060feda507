/*
 * Drives an audio player screen: a RecyclerView of tracks with play, pause, previous and next
 * buttons, shuffle and repeat toggles, a seek bar, a track-info dialog and per-row context menus
 * for sharing, downloading and setting sounds. onStart binds AudioService and AudioCacheService
 * and registers three broadcast receivers, and onStop undoes each of these and saves the playlist
 * when it is expandable. The playlist is either built straight from resource arrays in onCreate or
 * loaded and expanded by Audio180267_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver and are handed to the player by syncServicePlaylist. Shuffle and repeat
 * modes are kept in shared preferences and read back whenever icons or menus are drawn. Once the
 * cache service connects, CacheUpdateTask reconciles each row's cache entry with storage and with
 * the player's state off the UI thread.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio180267 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Given as the key to every PlaylistExpander built here, both in onCreate and in
	 * expandPlaylist, so the directly built playlist and the expanded one carry the same key.
	 */
	private static final String _key = "Audio180267/playlist_555936_531164_180267";
	/**
	 * As an ARGB int, -1 is also opaque white (0xFFFFFFFF). Opaque white can therefore never be
	 * passed as a real color: both applyThemeColors methods take it to mean "use the theme".
	 */
	private static final int NO_COLOR = -1;
	/**
	 * Managed dialog ids. Showing DLG_ID_GETTING_TRACK_INFO makes onPrepareDialog start the
	 * lookup, and showTrackInfo later swaps that progress dialog for DLG_ID_TRACK_INFO.
	 */
	private static final int DLG_ID_TRACK_INFO = 2;
	private static final int DLG_ID_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen opened by showWriteSettingsRationale;
	 * onActivityResult matches it.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86400000 ms. Sent as the max age of a LOAD request, except
	 * that onCreate sends 0 while track info is showing or being restored.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Context menu groups; the first three also serve as permission request codes
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
	 * groups; the remaining groups are still handled by onContextItemSelected whenever a menu item
	 * carries their group id.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_SAVE = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_SELECTED = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	private static boolean isReady = true;
	/**
	 * Static, so one helper serves every instance of this screen; shouldShowAds asks it with the
	 * label "none".
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	private LinearLayoutManager layoutManager;
	private Playlist playlist;
	private RecyclerView recyclerView;
	/**
	 * True when the track arrays say the playlist must be built by the manager service; it gates
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner is requested before refreshMenuItem exists; onCreateOptionsMenu
	 * starts it later, and the flag survives recreation through the saved state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Null while the menu is not yet built or the refresh item was removed, in which case the
	 * start and stop spinner calls only change startProgressWhenActionReady.
	 */
	private MenuItem refreshMenuItem;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A live stream whose URL equals this value skips the remote lookup and shows empty metadata
	 * instead; null matches no URL. Saved and restored under "LastBad7Html".
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so a task never
	 * outlives the binding it reads from.
	 */
	private CacheUpdateTask cacheUpdateTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True while the track-info dialog is open; both of its dismiss paths clear it, and
	 * onSaveInstanceState stores it with the fields below so the dialog text can be rebuilt.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The running lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed; showTrackInfo and onWorkDone null it once it finishes.
	 */
	Cancelable trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info is being fetched. It is saved as "GettingTrackInfo" while non-null and
	 * makes onCreate treat the restart as restoring track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * Flipped by each blinker run, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * A single Toast is reused so a new message replaces the text of the one already showing
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
	private boolean shareMenuEnabled = true;
	/**
	 * As initialised, the ringtone, notification and alarm entries are not added to the context
	 * menu, and selecting those groups does nothing.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuVisible = true;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private boolean retainingInstance;
	/**
	 * When true, the next service connection or updateRecyclerView call starts playback at track 0
	 * and then clears it; onCreate resets it to false.
	 */
	private boolean pendingPlaybackSync;
	/**
	 * The track and context-menu group of a ringtone-type request waiting on the write-settings
	 * screen or the storage permission; -1 in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRingtoneType = -1;
	private int controlsBackgroundColor;
	/**
	 * Passed to StationNameResolver to build fallback share text when nothing else is available;
	 * starts at -1.
	 */
	int lastSelectedIndex = -1;
	private int lastRotation = -1;

	private PlayerType preferredPlayerType = PlayerType.STREAM;
	private SeekBar seekBar;

	private CacheListener loadTask;
	private AudioCacheService cacheService;
	/**
	 * serviceStarting is set while a bind to the player is in flight so onStart does not bind
	 * twice; onStop clears it together with serviceBound.
	 */
	private boolean cacheBound;
	private boolean serviceBound;
	private boolean serviceStarting;
	private AudioService audioService;
	/**
	 * Created with the constructing thread's looper, so lookup callbacks that post through it run
	 * on that thread and may touch views.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder exposes the service instance itself, so the rest of the activity calls
			// AudioService methods directly instead of sending intents for queries.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			updatePlaybackControls();
			// A paused player starts the blinker so the frozen current time flashes.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Reconciles the two playlists: a service without tracks receives this one, while a
			// service already holding the same playlist keeps its own instance, which this
			// activity and the adapter adopt so both share one cursor and state. A different
			// playlist in the service is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setShouldResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setShouldResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A playback start requested before the service was bound runs now, from the first
				// track.
				if (pendingPlaybackSync)
				{
					playTrack(0);
					pendingPlaybackSync = false;
				}
			}

			// Icons are redrawn from the stored preferences now that the service is reachable.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			cacheService.queueSave("Audio180267_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio180267.this;
			cacheUpdateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// loadTask is dropped together with the binding it belongs to.
			loadTask = null;
		}
	};
	/**
	 * Runs only while the player is paused; the Playing, Preparing and Stopped broadcasts and
	 * onStop stop it and make the time label visible again.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the player once a second and reschedules itself only while isPlaying() is true, so the
	 * chain ends on pause or stop and updatePlaybackControls restarts it. A position of -1 is
	 * passed to the seek bar, which clamps it to 0, and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Starting colours for the transport controls; applyThemeColors in onCreate replaces them with
	 * theme-derived ones.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", plus " url"
	 * when shouldShareUrl() is true. With no title the URL alone is used. The result always goes through
	 * the listening_to format, even when the built text is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				s = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Artist, album and year are joined in that order with ", ", skipping missing
				// ones. For example album "B" and year "2001" with no artist add " (B, 2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					s += " (";
					if (hasArtist)
					{
						s += artist;
						if (hasAlbum)
						{
							s += ", " + album;
						}
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						s += album;
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasYear)
					{
						s += year;
					}
					s += ")";
				}
				if (item.shouldShareUrl())
				{
					if (s.length() > 0)
					{
						s += " ";
					}
					s += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					s = item.url;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
	 * makes PlaylistManagerReceiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.action.LOAD", null, this,
				Audio180267_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180267_playlist.json");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata2 info)
	{
		// Clearing these first means onSaveInstanceState no longer saves a lookup that has
		// finished.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// Callers are lookup listeners, so the dialog work is posted to the handler rather
			// than done on the calling thread.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DLG_ID_GETTING_TRACK_INFO);
					String lineSeparator = System.getProperty("line.separator");
					// Missing or empty metadata shows only the row's own title and leaves the
					// stream status section empty, which onPrepareDialog then hides.
					if (info == null || info == TrackMetadata2.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// A song title is placed under the row title after a blank line, for
						// example "Radio X" and "Tune" give "Radio X", an empty line, then "Tune".
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Five lines of stream status: online or offline, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners,
								info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					}
					// This path has no artist, album or year, so those rows are emptied and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_ID_TRACK_INFO);

					// The analytics label records whether the URL differed from
					// lastBadTrackInfoHtml.
					if (isNewTrackInfoHtml(item.url))
					{
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else
					{
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
			// SHUFFLE only recolours whatever drawable is already set; the other modes also reset
			// the drawable to the plain shuffle icon.
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's copy, redraws the icon, stores
	 * the mode and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled on its own only when there is no local playlist or
			// hasSameOrder reports a different order from the local one just shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// getShuffleMode reads this value back, so it decides what the icon, the options
				// menu and later playlists use.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				// Commit the edits!
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			// ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
			// icon and differ only in colour.
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service is told first, then the local playlist, so the mode holds whichever playlist is
	 * playing; the stored value is what getRepeatMode returns afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());

				// Commit the edits!
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, so it must branch on the button id it receives; tapping
		// outside goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playback is on and the service holds this playlist; if the service
		// plays some other list, the play button stays visible here.
		boolean thisPlaylist = isPlaying && isCurrentPlaylistActive();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (thisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (thisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static and taking the cache service that CacheUpdateTask read once, since it runs off the UI
	 * thread. A null or empty URL, or a null cache service, counts as not cached.
	 */
	private static boolean isCachedFileExists(AudioCacheService cache, String url)
	{
		// For example an empty URL returns false at once, before any path is built.
		return cache != null && url != null && url.length() > 0
				&& new File(cache.getPath(url)).exists();
	}

	// Called by the track-info callbacks once a lookup has finished, so no pending lookup is
	// saved or cancelled any more.
	void onWorkDone()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	private boolean isNewTrackInfoHtml(String url)
	{
		// A null URL is never treated as new, so a live stream without one shows empty info
		// instead of starting a lookup.
		return url != null && !url.equals(lastBadTrackInfoHtml);
	}

	// Gives a new playlist the service's current track and state, then hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.beginComparison();
				// When the service's list equals the one this activity already held, the cursor
				// copy is skipped and only the player state is carried over.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// A different playlist in the service is left untouched, and the new one
						// is not handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own cursor is trusted only while it still points at the item
					// the service reports as current. Otherwise the index is recomputed from
					// getCurrentItem(). When nothing is playing it becomes -1, which isValidIndex
					// rejects, so the new list keeps its own cursor.
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Matched by item first and by URL second, so a track whose item
							// object changed can still be found.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the live player state so rows draw the right state
				// marker.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Null or empty messages are ignored so no blank toast appears.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as the -1 a RecyclerView reports for a row with no adapter
		// position, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getAnalyticsEventName();
			getString(R.string.Audio180267_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180267");
		}
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio180267_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION)
		{
			// Got back from the system Settings activity, either 
			// with permission granted or not. Fortunately, we can 
			// check that now!
			if (canWriteSettings())
			{
				// Both values come from showWriteSettingsRationale; the request can still stop at
				// the storage permission step inside setRingtoneOrRequestPermission.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneOrRequestPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			// Play hands the local playlist to the service and starts at its current index, or 0
			// when there is no playlist.
			case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
						startService(intent);
						String eventName = getAnalyticsEventName();
						String activityName = getString(R.string.Audio180267_activity_title);
						AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180267");
					}
				}
				break;
			case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case R.id.prev:
				{
					// When the service plays this playlist the move goes through the service;
					// otherwise only the local cursor moves and the rows are redrawn, without
					// starting playback.
					if (isCurrentPlaylistActive())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				{
					if (isCurrentPlaylistActive())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
					// icon.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;
			case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// step.
					switch (repeatMode)
					{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioCacheService tmpCacheService;
		AudioItem track;
		String sEvent;
		String sActivity;
		boolean processed = false;
		// The item id is the row position set by onCreateItemContextMenu and the group id picks
		// the action; unhandled groups fall through to the superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_RINGTONE:
					processed = true;
					if (ringtoneMenuEnabled)
					{
						// Without the write-settings right the user is first sent through a
						// rationale dialog and the system settings screen; onActivityResult
						// resumes the request.
						if (canWriteSettings())
						{
							setRingtoneOrRequestPermission(CONTEXT_MENU_RINGTONE, index);
						}
						else
						{
							showWriteSettingsRationale(CONTEXT_MENU_RINGTONE, index);
						}
					}
					break;
				case CONTEXT_MENU_SET_NOTIFICATION:
					processed = true;
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneOrRequestPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
						}
						else
						{
							showWriteSettingsRationale(CONTEXT_MENU_SET_NOTIFICATION, index);
						}
					}
					break;
				case CONTEXT_MENU_SET_ALARM:
					processed = true;
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneOrRequestPermission(CONTEXT_MENU_SET_ALARM, index);
						}
						else
						{
							showWriteSettingsRationale(CONTEXT_MENU_SET_ALARM, index);
						}
					}
					break;
				case CONTEXT_MENU_RESET:
					processed = true;
					if (audioService != null && playlist != null)
					{
						boolean reset;
						// The row counts as current only when the service holds this playlist and
						// the row is its cursor.
						boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

						// The current track is also rewound in the player; any other row only has
						// its saved progress cleared in the cache, and without a cache binding
						// nothing is reset and no redraw follows.
						if (currentTrack)
						{
							audioService.playerType = 0;
							audioService.setShouldResume(false);
							audioService.seekTo(0);
							tmpCacheService = cacheService;
							if (tmpCacheService != null)
							{
								tmpCacheService.setProgress(playlist.getUri(index), 0);
							}
							reset = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							reset = true;
						}
						else
						{
							reset = false;
						}
						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_TRACK_INFO:
					processed = true;
					if (playlist != null)
					{
						track = playlist.getItem(index);
						if (track != null)
						{
							track.type.isLiveStream();
							// Only the item is stored here; showing the progress dialog makes
							// onPrepareDialog pick and start the lookup.
							trackInfoItem = track;
							showDialog(DLG_ID_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_SHARE:
					Intent shareIntent = null;
					processed = true;
					if (shareMenuEnabled)
					{
						if (playlist != null)
						{
							track = playlist.getItem(index);
							if (track != null)
							{
								String shareText = buildNowPlayingText(track);
								// Falls back to the station name when the built text is empty.
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, StationNameResolver.resolve(this, lastSelectedIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_PLAY_SELECTED:
					processed = true;
					playTrack(index);
					sEvent = getAnalyticsEventName();
					sActivity = getString(R.string.Audio180267_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180267");
					break;
				case CONTEXT_MENU_PAUSE:
					processed = true;
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only on the row that is the service's current track
						// of this playlist; other rows are ignored.
						boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

						if (currentTrack)
						{
							audioService.playerType = 0;
							audioService.setShouldResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_STOP:
					processed = true;
					if (audioService != null && playlist != null)
					{
						boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

						if (currentTrack)
						{
							audioService.playerType = 0;
							audioService.setShouldResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD_SAVE:
					processed = true;
					if (playlist != null)
					{
						track = playlist.getItem(index);
						// Live streams and non-downloadable items are skipped.
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							tmpCacheService = cacheService;
							if (tmpCacheService != null)
							{
								// The bound service is called directly; when unbound, the same
								// request goes out as a DOWNLOAD intent with AUTOPLAY true here
								// and false for CONTEXT_MENU_DOWNLOAD.
								tmpCacheService.download(track.url, false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", track.url);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
								startService(intent);
							}
							sEvent = getAnalyticsEventName();
							sActivity = getString(R.string.Audio180267_activity_title);
							AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180267");
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD:
					processed = true;
					if (playlist != null)
					{
						track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							tmpCacheService = cacheService;
							if (tmpCacheService != null)
							{
								tmpCacheService.download(track.url, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", track.url);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					processed = true;
					// Cancelling needs the bound cache service; without it the selection is
					// consumed and nothing happens.
					if (playlist != null && cacheService != null)
					{
						track = playlist.getItem(index);
						if (track != null)
						{
							cacheService.cancelDownload(track.url);
						}
					}
					break;
				case CONTEXT_MENU_DELETE_FROM_CACHE:
					processed = true;
					if (playlist != null)
					{
						track = playlist.getItem(index);
						if (track != null)
						{
							tmpCacheService = cacheService;
							if (tmpCacheService != null)
							{
								// Deletion works with or without a binding, falling back to a
								// DELETE intent.
								tmpCacheService.deleteItem(track.url);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", track.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					break;
			}
		}
		if (!processed)
		{
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio180267_activity_title);
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from music_controls.xml.
			// applyThemeColors looks it up by R.id.music_controls as a LinearLayout, so that layout's
			// root must carry that id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View v = musicControlsStub.inflate();
			if (v == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons flips
		// their visibility often.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		// The recycler must exist in audio_main; it is used without a null check here and later.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Either a lookup in flight or an open dialog counts as restoring, which changes the
			// max age passed to loadPlaylist below.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		pendingPlaybackSync = false;
		// With the manager idle, an expandable playlist is requested from it, and any other
		// playlist is built here from the four track arrays and shown at once.
		if (!Audio180267_PlaylistManager.isLoadingOrExpanding(this))
		{
			// We're not loading so we need to do something
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio180267_track_types, R.array.Audio180267_track_files);
			if (playlistExpandable)
			{
				// The playlist is expandable
				needRefreshAction = true;
				// For example a fresh start asks for a saved playlist up to one day old, while a
				// restart with the dialog open passes 0.
				long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? DEFAULT_MAX_AGE_MILLISECS : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = _key;
				Playlist.PlaylistExpander tracksExpander = expander.withTracks(this, R.array.Audio180267_track_files,
						R.array.Audio180267_track_titles, R.array.Audio180267_track_descriptions, R.array.Audio180267_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = getClass().getName();
				playlist = tracksExpander.build();
				updateRecyclerView();
			}
		}
		else
		{
			// While the manager is busy only the flags are set on a fresh start; the playlist
			// itself arrives later through PlaylistManagerReceiver.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio180267_track_types, R.array.Audio180267_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio180267_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}


		// Hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

		applyThemeColors(NO_COLOR);
	}

	private void applyThemeColors(int color)
	{
		// NO_COLOR takes the text colour of the toolbar theme; with no toolbar theme activeColor
		// keeps its earlier value.
		if (color == NO_COLOR)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = color;
		}

		// Without a toolbar theme the inactive colour equals the active one, so the shuffle and
		// repeat toggles look the same in both states.
		inactiveColor = activeColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		ImageView iv = findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
		// recolour them once the modes are known.
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id)
		{
		case DLG_ID_GETTING_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the lookup and removes the dialog so the next show builds a
					// fresh one; with no task running the dialog simply closes.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DLG_ID_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DLG_ID_TRACK_INFO:
			// The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
			// read it directly.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					// Both the OK button and a cancel clear the flag so the dialog is not restored
					// after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Positions outside the playlist produce an empty menu.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				int order = Menu.NONE;
				// The row position becomes the menu item id, which onContextItemSelected reads
				// back as the track index.
				menu.add(CONTEXT_MENU_TRACK_INFO, position, order, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio; notification and alarm sounds do not.
			if (ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem menuShare = menu.findItem(R.id.share);
			if (menuShare != null)
			{
				menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuShare != null)
				{
					menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The lookup is cancelled so its listener does not post back into a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		switch (item.getItemId())
		{
		case R.id.refresh:
			{
				// Scroll position and player state are saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String activityName = getString(R.string.Audio180267_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180267");
				AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
				processed = true;
			}
			break;
		case R.id.goto_current_track:
			{
				PlaylistAdapter.scrollToCurrentTrack(this, isCurrentPlaylistActive(), audioService, layoutManager);
				processed = true;
			}
			break;
		case R.id.repeat_mode_off:
			// Repeat items are handled only when a playlist exists; otherwise the superclass gets
			// the item.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
			}
			break;
		case R.id.share:
			{
				Intent shareIntent;
				String nowPlaying = "";
				// Prefers the service's now-playing text when its player is prepared, ignoring the
				// no_track placeholder, then appends the URL if the item allows sharing it.
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.shouldShareUrl())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += track.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a prepared player the text is built from the local current row.
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, StationNameResolver.resolve(this, lastSelectedIndex));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				processed = true;
			}
			break;
		default:
			break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here keeps the scroll position and cursor even if the process is killed after the
		// pause.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DLG_ID_TRACK_INFO)
		{
			// Each section is shown only when it has text; otherwise its heading, divider and text
			// are all hidden.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						tv.setText(trackInfoTitle);
					}
					else
					{
						// An empty or missing title shows the track_has_no_title text instead.
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// The scroll is applied in a posted runnable because the view has no
							// laid-out content to scroll until after this pass; it is restored
							// only when a description is present.
							scroll.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DLG_ID_GETTING_TRACK_INFO)
		{
			final AudioItem item = this.trackInfoItem;
			if (item != null)
			{
				// Live streams use the stream lookup unless their URL matches
				// lastBadTrackInfoHtml, in which case empty metadata is shown at once.
				if (item.type.isLiveStream())
				{
					if (isNewTrackInfoHtml(item.url))
					{
						final Audio180267 activity = this;
						this.trackInfoItem = item;
						AudioItemListener listener = new AudioItemListener(activity, item);
						RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(listener);
						trackInfoTask = task;
						task.execute(item.url);
					}
					else
					{
						showTrackInfo(item, TrackMetadata2.empty());
					}
				}
				else
				{
					final Audio180267 activity = this;
					this.trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener(activity, item);
					// Bundled assets are read through a file descriptor; every other item is
					// looked up remotely by its URL.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String title = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when set, for example folder "audio"
							// and url "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								title = folder + "/" + title;
							}
							AssetFileDescriptor file = getAssets().openFd(title);
							task.execute(file);
						}
						catch (IOException e)
						{
							// A missing asset clears the pending lookup and posts an error
							// runnable instead of leaving the progress dialog up.
							e.printStackTrace();
							trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoErrorRunnable(activity, item));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				// A null item, which can happen when the dialog is restored without its saved
				// item, posts a toast runnable and records the error.
				if (handler != null)
				{
					handler.post(new TrackInfoToastRunnable(this));
				}
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Submenu checks are rebuilt from the stored preferences each time the menu opens.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu menu2 = menuItem.getSubMenu();
			if (menu2 != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subItem = menu2.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu menu2 = menuItem.getSubMenu();
			if (menu2 != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				// Any other repeat value checks the off item.
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = menu2.findItem(id);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the context-menu group ids that setRingtoneOrRequestPermission passed
		// in, so each maps straight to a RingtoneManager type.
		switch (requestCode)
		{
		case CONTEXT_MENU_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case CONTEXT_MENU_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case CONTEXT_MENU_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whether the permission was granted, denied or the code
		// belonged to the superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists refresh here: an EXPANDED status expands again, a SAVED one
		// reloads with the one-day max age, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus state = Audio180267_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		preferredPlayerType = PodcastPreferences.getPlayerType(this);
		// The service connection arrives asynchronously; onServiceConnected then refreshes the
		// controls and playlists.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache binding is made on every start because onStop always unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Each receiver is registered once per start and unregistered and nulled in onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs with whatever service reference is already held; onServiceConnected runs it again
		// once the binding completes.
		updatePlaybackControls();
	}

	private void updatePlaybackControls()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar is disabled unless the service plays this playlist.
			if (audioService == null || !isCurrentPlaylistActive())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService != null && audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when no view is cached, which happens after
					// playTrack or onStop clear trackTitleView.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(formatTime(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progress polling, which continues only while
					// playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A user drag seeks only while this playlist is still active, but the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistActive())
								{
									audioService.seekTo(position);
								}
								setCurrentTimeText(formatTime(position));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.action.SAVE", null, this,
				Audio180267_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180267_playlist.json");
		// The intent carries only the file name; the playlist itself is handed over through
		// setCurrentPlaylist.
		Audio180267_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Audio180267_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(cacheServiceConnection);
		cacheService = null;
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		if (blinker != null)
		{
			// The blinker is stopped and the label left visible so a paused screen does not come
			// back hidden.
			blinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist.
			if (isCurrentPlaylistActive())
			{
				if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action))
				{
					String s = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws on null
					// or any other name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
					switch (state)
					{
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					case Playing:
						// updatePlaybackControls also restarts the progress polling that ended
						// when playback last paused.
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A preparing track starts from zero on the seek bar and the label.
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title, unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change so the current row's marker
					// matches.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
				}
				else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; real text arriving while stopped is blanked
					// unless the title already reads no_track, so for example a stopped player
					// sent "Song" shows an empty title.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						// Errors replace the title and become the saved status text.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// If the service currently has the same playlist, we'll want to update it once the loading operation is complete
				boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio180267_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The new playlist takes the stored repeat and shuffle modes rather than the
					// ones it was loaded with.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateRecyclerView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved straight back through the manager.
					savePlaylist();
					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlaybackControls();
					// A paused player of this playlist restarts the blinker.
					if (audioService != null && isCurrentPlaylistActive())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// If the service currently has the same playlist, we'll want to update it once the loading operation is complete
				boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio180267_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateRecyclerView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// No save is requested here; expandPlaylist already asked the manager to save
					// after expanding.
					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// Something's wrong
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					// Only ERROR_EXPANDING stops the spinner; valueOf throws on any status name
					// PlaylistStatus lacks.
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The local cursor moves even when no item or service is available to play.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter, so nothing plays until updateRecyclerView has set one
		// up.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setShouldResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updatePlaybackControls write the new
			// track's title.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStarting = true;
				// Without a binding the play intent is also used to bind, and onServiceConnected
				// refreshes the controls.
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackControls();
			}
		}
	}

	/**
	 * Reads the activity's playlist, cache and player off the UI thread, updates cache entries and
	 * returns whether any changed; onPostExecute redraws the rows only then.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio180267 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			AudioCacheService cache = activity.cacheService;
			if (activity.playlist != null && cache != null)
			{
				boolean storageReadable = NetworkUtils.isStorageReadable();
				boolean storageWritable = NetworkUtils.isStorageWritable();

				if (activity.audioService != null)
				{
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is active the current item is AudioItem.empty(); the
					// status updates below also require playlistActive.
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String downloadUrl = item.url;
							boolean thisItem = item.isSameTrack(currentItem);
							if (cache.contains(downloadUrl))
							{
								CacheItem cacheItem = cache.getItem(downloadUrl);
								// The cached flag is kept only with readable storage and the file present. For
								// example, cached = true with storage unreadable is cleared even if the
								// file exists.
								if (cacheItem.cached && !(storageReadable && isCachedFileExists(cache, downloadUrl)))
								{
									cache.setCached(downloadUrl, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With storage writable, queued downloads are started as plain
								// downloads, and live streams are skipped.
								if (storageWritable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cache.download(item.url, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& !(playlistActive && thisItem))
								{
									cache.setStatus(downloadUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Runs whether or not the cache already held the URL. For example a
							// streamed item that is playing is marked STREAMING, a local one
							// PLAYING, and a paused one PAUSED.
							if (playlistActive && thisItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cache.setStatus(downloadUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cache.setStatus(downloadUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									cache.setStatus(downloadUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player only the cached flags are checked.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String downloadUrl = item.url;
							if (cache.contains(downloadUrl))
							{
								CacheItem cacheItem = cache.getItem(downloadUrl);
								if (cacheItem.cached && !(storageReadable && isCachedFileExists(cache, downloadUrl)))
								{
									cache.setCached(downloadUrl, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged result leaves the rows alone.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTotalTimeText(String totalTimeText)
	{
		// The view is looked up on first use and kept; onStop does not clear this one.
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the title view is missing, so it is still saved and
		// compared later.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String name;
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		default:
			// Only the three RingtoneManager types are accepted; callers map context-menu groups
			// to them first.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setRingtone(int index, int type)
	{
		String sState = Environment.getExternalStorageState();
		// External storage must be mounted before any check of the track itself.
		if (Environment.MEDIA_MOUNTED.equals(sState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String sError = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

						Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean hasPhoneService = hasPhoneService();
						boolean isRingtone = type == RingtoneManager.TYPE_RINGTONE;
						// Notification and alarm sounds can be set without a phone radio, but a
						// ringtone cannot.
						if (hasPhoneService || !isRingtone)
						{

							// The service receives the item, the playlist folder and the sound
							// type; it reports back with RINGTONE_SET or ERROR broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String sError = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
		}
	}

	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio180267_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = _key;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The manager receives a playlist holding only the expander settings and builds the tracks
		// from the resource ids in the intent.
		Audio180267_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180267_track_files);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180267_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio180267_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180267_track_types);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180267_playlist.json");
		// The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation()
	{
		// If the menu item is not built yet, the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenActionReady = false;
		}
		else
		{
			startProgressWhenActionReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Clearing the flag stops onCreateOptionsMenu from starting a spinner for work that has
		// ended.
		startProgressWhenActionReady = false;
	}

	@Override
	protected final void applyThemeColors(int foregroundColor, int primaryColor)
	{
		// NO_COLOR leaves the controls background as it is; the primary colour is always applied
		// to the icons and text.
		if (foregroundColor != NO_COLOR)
		{
			controlsBackgroundColor = foregroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	private void updateRecyclerView()
	{
		if (recyclerView != null)
		{
			// The first call creates the adapter; later calls only swap its playlist so the list
			// keeps its scroll state.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180267));
			}
			else
			{
				PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (oldAdapter != null)
				{
					oldAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				// The scroll position comes from savePlaybackState, stored in this activity's own
				// preferences.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingPlaybackSync && playlist != null && audioService != null)
			{
				boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				// Pending playback starts track 0 only when the player is stopped or paused on
				// another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !currentTrack))
				{
					playTrack(0);
				}
				pendingPlaybackSync = false;
			}
		}
	}

	private SharedPreferences getPlayerPreferences()
	{
		// Shuffle and repeat live in this named file, separate from the per-activity preferences
		// used for scroll and cursor.
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			// The stored value always wins when preferences exist, OFF by default; valueOf throws
			// if the stored name is not a RepeatMode constant. The playlist and service fallbacks
			// apply only when prefs is null.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			// Same rule as getRepeatMode with SEQUENTIAL as the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the list reopens at the top.
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit the edits!
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Before API 23 there is no separate write-settings right, so this is always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean isCurrentPlaylistActive()
	{
		boolean active = false;
		// True only when the service holds this very playlist; most controls and broadcasts depend
		// on it.
		active = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return active;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telManager != null)
		{
			// Devices without a TelephonyManager are treated as having a phone.
			return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			return true;
		}
	}

	private void showWriteSettingsRationale(final int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showMessageDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// OK opens the system screen for this package and onActivityResult resumes; Cancel
				// or dismissing clears the pending request.
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
					startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setRingtoneOrRequestPermission(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		int permCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the storage permission the request waits for onRequestPermissionsResult, using
		// the group id as request code; with it, the sound is set at once and the pending values
		// cleared.
		if (permCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showMessageDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingRingtoneType at click time, which still holds the value
							// stored at the top of this method.
							ActivityCompat.requestPermissions(Audio180267.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
			case CONTEXT_MENU_SET_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			case CONTEXT_MENU_SET_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
}
