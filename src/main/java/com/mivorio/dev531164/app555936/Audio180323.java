/*
 * Shows a playlist of audio tracks with transport controls and drives playback by sending action
 * intents to a bound AudioService, while a bound AudioCacheService keeps per-track download and
 * playing state. The playlist is built straight from resource arrays in onCreate when it is not
 * expandable; otherwise the playlist manager service loads, expands or saves it and reports back
 * through broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers three receivers, and onStop undoes each of these steps, so the two methods must stay
 * paired. Shuffle and repeat modes are kept in shared preferences and copied into both the
 * activity's playlist and the service's playlist. Context-menu groups lead to ringtone,
 * notification or alarm assignment through a permission chain, to sharing, to a track-info dialog
 * fed by background metadata fetches, and to cache downloads.
 */
package com.mivorio.dev531164.app555936;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Acts as the click listener for every control button and as the adapter's context-menu and
 * item-click listener, so taps on buttons and on rows all come back into this activity.
 */
public class Audio180323 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
   private static boolean sDefaultEnabled = true;
   /**
    * Shared by all instances; shouldShowAds asks it with the key "none".
    */
   private static MivorioActivity.AdHelper sAccessChecker = new MivorioActivity.AdHelper();
   /**
    * Passed to StationNameResolver to build a fallback share text when no track text can be made.
    */
   int stationId = -1;
   /**
    * Set by applyThemeColors(int, int) whenever its primary color is not -1, and used as the
    * control bar background.
    */
   private int toolbarColor;
   private TextView titleView;

   @Override
   public final String[] getActivityClasses() {
      // The class list comes from a string-array resource, so changing it needs no code change.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio180323_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      // The ad decision is made by the shared AdHelper each time it is asked, not cached here.
      return sAccessChecker.isEnabled(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView;
   private TextView totalTimeView;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   /**
    * When true, the next place where both the playlist and the bound service are available plays
    * track 0 and clears the flag; onCreate resets it to false.
    */
   private boolean playlistLoadPending;
   /**
    * Decides whether the playlist goes through the playlist manager (load, expand, save) or is
    * built directly from resource arrays; it is saved in the instance state.
    */
   private boolean playlistExpandable;
   private SeekBar seekBar;
   /**
    * Overwritten in onStart from PodcastPreferences, so this initial value matters only before the
    * first start.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * True only between onServiceConnected and onStop or a disconnect.
    */
   private boolean serviceBound = false;
   /**
    * Marks a bind request already in flight, so onStart and playTrack do not call bindService a
    * second time; onStop clears it together with serviceBound.
    */
   private boolean serviceBinding = false;
   private boolean cacheBound;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private CacheListener cacheLoader;
   /**
    * The running cache reconciliation; onStop cancels it and drops the reference.
    */
   private CacheSyncTask syncTask;
   /**
    * Context-menu entries for ringtone, notification and alarm are added only while their flag is
    * set; sharing is on by default.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   /**
    * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed.
    */
   private boolean shareMenuEnabled = true;
   /**
    * Flipped on each blinker tick, so the current time alternates between visible and invisible.
    */
   private boolean blinkOn = false;
   /**
    * Created when the activity object is built, so the runnables that the metadata callbacks post
    * run on that thread's looper.
    */
   private final Handler handler = new Handler();
   /**
    * Recorded once in onCreate from the default display.
    */
   private int displayRotation = -1;
   /**
    * Inflated each time the track-info dialog is created; onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * One Toast is created lazily and reused, so a new message replaces the text of the previous
    * one.
    */
   private Toast trackToast = null;
   /**
    * These fields describe the track-info dialog; they are saved in onSaveInstanceState and
    * restored in onCreate so the dialog can be rebuilt after recreation.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose metadata is being fetched; it is set before the progress dialog opens, cleared
    * when the result is shown or the fetch is cancelled, and saved under "GettingTrackInfo".
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The metadata fetch in progress; cancelling the progress dialog or destroying the activity
    * cancels it.
    */
   Cancelable metadataTask;
   /**
    * URL of the last live stream whose metadata fetch failed or came back empty; volatile, so a
    * write from any thread is visible to the check in hasNewTrackHtml.
    */
   volatile String lastBadTrackHtml;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;

   // blinks the current time while playback is paused
   private RepeatingTask blinker = new RepeatingTask(new Runnable() {
      @Override
      public final void run() {
         // Started when playback is paused (on service connect, on the Paused broadcast and after
         // a playlist load); the Preparing, Playing and Stopped broadcasts and onStop stop it and
         // make the time visible again.
         if (currentTimeView != null) {
            if (blinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Ignores null or empty messages; otherwise it creates the Toast once and then only swaps its
    * text and shows it again.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (trackToast == null) {
            trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (trackToast != null) {
            trackToast.setText(message);
            trackToast.show();
         }
      }
   }

   /**
    * Returns false for a null URL or for the URL that failed last, so a stream whose metadata was
    * bad is not fetched again; e.g. after a failure on URL U, the next info request for U skips
    * the network, but a failure on another URL replaces U and allows U again.
    */
   private boolean hasNewTrackHtml(String url) {
      if (url == null || url.equals(lastBadTrackHtml)) {
         return false;
      } else {
         return true;
      }
   }

   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder) {
         // The binder carries the service through its serviceReference, which is read here to
         // reach the AudioService instance.
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         audioService = (AudioService) serviceBinder.serviceReference.get();
         // serviceBinding is left set here; onStop resets both flags together.
         serviceBound = true;
         // Now that the service is known, the seek bar, times and title can be filled in.
         updateSeekBar();
         // If the service was already paused when the activity attached, the time starts blinking
         // at once.
         if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }
         // The service's playlist is reconciled with the activity's: an empty or missing one is
         // replaced by ours; the same playlist makes the activity adopt the service's instance so
         // both share the current index and state; a different playlist is left alone.
         if (playlist != null && audioService != null) {
            Playlist current = audioService.getPlaylist();
            if (current == null || current.size() == 0) {
               audioService.setPlaylist(playlist);
               // Every hand-off of a playlist in this class sets playerType to 0, as playTrack and
               // the play button do.
               audioService.playerType = 0;
               audioService.setShouldResume(false);
            } else if (playlist.isSamePlaylist(current)) {
               playlist = current;
               audioService.playerType = 0;
               audioService.setShouldResume(false);
               // The adapter is pointed at the adopted instance so the rows reflect the service's
               // current track.
               PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(current);
            }
            // A load that finished before the service connected starts the first track now, once.
            if (playlistLoadPending) {
               playTrack(0);
               playlistLoadPending = false;
            }
         }
         // The indicators read the modes from preferences, so they are correct even if no playlist
         // exists yet.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName component) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder) {
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         // Gets the cache service the same way as the audio service connection.
         audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
         cacheBound = true;
         // Queues a save of the cache state to the named data file.
         audioCacheService.queueSave("Audio180323_cache.dat");
         // Reconcile the rows with the cache and the player now that both can be read
         syncTask = new CacheSyncTask();
         // The task reads the activity's fields directly, so the back reference must be set before
         // execute.
         syncTask.activity = Audio180323.this;
         syncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName component) {
         // cacheLoader is dropped together with the bound flag.
         cacheBound = false;
         cacheLoader = null;
      }
   };

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Play hands the activity's playlist to the service, replacing whatever it held,
               // then starts it with the play action at the playlist's current index, or 0 when
               // there is no playlist; nothing happens while the service is unbound.
               audioService.setPlaylist(playlist);
               audioService.playerType = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int trackIndex = 0;
               if (playlist != null) {
                  trackIndex = playlist.getCurrentIndex();
               }
               intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
               startService(intent);
               AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180323");
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               // Pause and stop only send the action; the buttons and time change later when the
               // service's STATE_CHANGED broadcast arrives.
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // When the service is playing this playlist the service moves to the previous track;
            // otherwise only the local cursor moves and the list is redrawn, so the next play
            // starts from there.
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(Audio180323.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            // Same split as previous; the local advance is tagged MANUAL.
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(Audio180323.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
         }
      }
   }

   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         // Runs on the seek bar's queue and reposts itself every 1000 ms while the service is
         // playing; once isPlaying is false the chain stops until updateSeekBar posts it again.
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // A position of -1 means none is available, so the label shows 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   private void updateSeekBar() {
      // The seek bar is looked up again on every call because onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         // The bar is enabled only while the service is playing this playlist; otherwise the user
         // cannot seek a track that belongs to another list.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // Until the service has prepared a track there is no duration, so the bar is just
            // reset to 0.
            if (audioService.isPrepared()) {
               // The bar's range is the duration in the same units as getPosition, so progress
               // values can be passed straight to seekTo.
               seekBar.setMax(audioService.getDuration());
               // titleView is null before the first setStatusText and after playTrack or onStop
               // clear it, so the now-playing text is pulled from the service only then; later
               // changes come through the NOW_PLAYING_TEXT_CHANGED broadcast.
               if (titleView == null) {
                  setStatusText(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int duration = audioService.getDuration();
               // A duration of -1 is shown as 0:00.
               if (duration != -1) {
                  setTotalTimeText(TimeFormatter.format(duration));
               } else {
                  setTotalTimeText("0:00");
               }
               // Starts the once-a-second progress updates while playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only drags by the user seek; progress set by code also fires this listener and
                  // must not seek back.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // Play and pause visibility follow the service's state each time the bar is refreshed.
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   private void updatePlayPauseButtons(boolean playing) {
      // A playing service counts only when it plays this playlist, so playback of another list
      // shows the play button here.
      playing &= isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         // Exactly one of the two buttons is visible at a time; they are looked up lazily because
         // this can run before onCreate stores them.
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Lazily finds the label and skips the update if the layout has none.
    */
   private void setTotalTimeText(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   private void setCurrentTimeText(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setStatusText(String text) {
      // The text is stored even when the view is missing, so onSaveInstanceState can keep it.
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * Moves the local cursor first, so even when no item exists at that row or the service is
    * unbound, the cursor still points at the chosen row.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      // playlistView must already be set up, which onCreate does before anything can call this.
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = adapter.getItem(trackIndex);
      }
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 0;
         audioService.setShouldResume(false);
         // Unlike the play button, this intent carries no PLAYER_TYPE extra, only the track index.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // Clearing titleView makes the next updateSeekBar pull the new title from the service.
         titleView = null;
         // If the service is not bound yet, binding with the same intent brings the seek bar up
         // through onServiceConnected; otherwise the bar is refreshed at once.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }

   private void savePlaylist() {
      // The playlist travels to the manager through its static current-playlist slot, not in the
      // intent, so the slot must be filled before startService.
      Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.action.SAVE", null, this, Audio180323_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180323_playlist.json");
      Audio180323_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private SharedPreferences getPrefs() {
      // Shuffle and repeat modes live in this named private file, separate from the
      // activity-private preferences that hold the list position.
      return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // valueOf throws for a stored name that is not a ShuffleMode; a missing key falls back to
         // SEQUENTIAL, so the fallback chain below runs only when getPrefs returns null.
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // Same scheme as shuffle: a missing key means OFF, and an unknown stored name makes
         // valueOf throw.
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Sets the mode on the local playlist and reshuffles it, then on the service's playlist; the
    * service's copy is reshuffled only when there is no local playlist or its order differs, so
    * when both are the same instance it is not shuffled twice.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
            servicePlaylist.shuffle();
         }
      }
      // The indicator changes before the preference is written, and commit writes synchronously.
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      // Menu paths pass null, so only the indicator button shows a toast.
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      // The service gets the mode through its setter and the local playlist through its field;
      // both are updated so either one advancing follows it.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void saveListPosition() {
      if (layoutManager != null) {
         // Stores the first fully visible row, or 0 when none is fully visible or the list is
         // empty; refreshPlaylistView scrolls back to it.
         int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstItem == -1) {
            firstItem = 0;
         }
         // These activity-private preferences also keep the player state and current track when a
         // playlist exists.
         SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
         if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstItem);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void applyThemeColors(int color) {
      // Apply theme colors to UI elements.
      if (color == -1) {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         primaryColor = color;
      }
      // The secondary color is the theme's inactive variant of the primary, or equals the primary
      // when there is no toolbar theme.
      secondaryColor = primaryColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
      }
      // Buttons and time labels get the primary color; the shuffle and repeat indicators get the
      // secondary color here and are retinted per mode by their update methods.
      ImageView toDecorate = (ImageView) findViewById(R.id.play);
      if (toDecorate != null) {
         toDecorate.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      toDecorate = (ImageView) findViewById(R.id.pause);
      if (toDecorate != null) {
         toDecorate.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView toColor = (TextView) findViewById(R.id.track_title);
      if (toColor != null) {
         toColor.setTextColor(primaryColor);
      }
      toColor = (TextView) findViewById(R.id.time_current);
      if (toColor != null) {
         toColor.setTextColor(primaryColor);
      }
      toDecorate = (ImageView) findViewById(R.id.prev);
      if (toDecorate != null) {
         toDecorate.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      toDecorate = (ImageView) findViewById(R.id.next);
      if (toDecorate != null) {
         toDecorate.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      toDecorate = (ImageView) findViewById(R.id.indicator_shuffle);
      if (toDecorate != null) {
         toDecorate.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      toDecorate = (ImageView) findViewById(R.id.indicator_repeat);
      if (toDecorate != null) {
         toDecorate.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      toColor = (TextView) findViewById(R.id.time_total);
      if (toColor != null) {
         toColor.setTextColor(primaryColor);
      }
   }

   /**
    * Starting colors, used until applyThemeColors runs in onCreate.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;

   @Override
   protected final void applyThemeColors(int primaryColor, int secondaryColor) {
      // Apply theme colors to UI elements.
      if (primaryColor != -1) {
         this.toolbarColor = primaryColor;
         LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlLayout != null) {
            controlLayout.setBackgroundColor(this.toolbarColor);
         }
      }
      applyThemeColors(secondaryColor);
   }

   private void loadPlaylist(long maxAge) {
      // Asks the manager to read the saved JSON playlist no older than maxAge; it answers with
      // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
      Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.action.LOAD", null, this, Audio180323_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180323_playlist.json");
      intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   private void expandPlaylist() {
      // Seeds the manager's static slot with a playlist that carries the key, the current modes
      // and this class name but is built without withTracks, and passes the resource array ids so
      // the manager can fill and save it.
      Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180323_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.key = "Audio180323/playlist_555936_531164_180323";
      playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistExpander.shuffleMode = getShuffleMode();
      playlistExpander.repeatMode = getRepeatMode();
      playlistExpander.className = getClass().getName();
      Audio180323_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180323_track_files);
      intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180323_track_titles);
      intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180323_track_descriptions);
      intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180323_track_types);
      intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180323_playlist.json");
      // The manager saves after expanding, so the next load can use the file; the answer is
      // PLAYLIST_EXPANDED or ERROR, both of which stop the refresh animation started below.
      intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   private void refreshPlaylistView() {
      if (playlistView != null) {
         // The adapter is created once; later calls only swap in the new playlist so the
         // RecyclerView keeps its adapter.
         if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180323));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            // Scrolls back to the row saved by saveListPosition on every refresh, 0 if none was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }
         // The pending flag is cleared only when both the playlist and the service are available;
         // otherwise it waits for onServiceConnected.
         if (playlistLoadPending && playlist != null && audioService != null) {
            Playlist current = audioService.getPlaylist();
            boolean sameAs = playlist.isSamePlaylist(current);
            // A pending load starts the first track only while the service is stopped, or
            // when it is paused on a different playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
               playTrack(0);
            }
            playlistLoadPending = false;
         }
      }
   }

   // Hands the new playlist to the audio service, keeping the current track position if it is the same playlist.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Callers assign the new playlist to the playlist field before calling, so newPlaylist and
      // playlist are the same object here.
      if (audioService != null && newPlaylist != null) {
         Playlist current = audioService.getPlaylist();
         if (current != null) {
            Playlist.beginComparison();
            // If the service already holds this very instance its index is correct; otherwise a
            // different playlist makes the method return without handing anything over.
            if (!current.equals(playlist)) {
               if (!current.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The index is kept when it points at the track the service plays; otherwise the
               // service's current item is searched in the new list by item and then by URL; e.g.
               // with index -1 and the service playing X, which is at row 5 of the new list, the
               // new list's current index becomes 5.
               int newIndex = current.getCurrentIndex();
               if (newIndex == -1 || !AudioItem.sameTrack(current.getItem(newIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     newIndex = newPlaylist.indexOf(currentItem);
                     if (newIndex == -1) {
                        newIndex = newPlaylist.indexOfUri(currentItem.url);
                     }
                  } else {
                     newIndex = -1;
                  }
               }
               // A search that found nothing leaves the new list's own current index unchanged.
               if (newPlaylist.isValidIndex(newIndex)) {
                  newPlaylist.setCurrentIndex(newIndex);
               }
            }
            // The player state is copied whenever the service had a playlist, so the rows can show
            // it.
            newPlaylist.playerState = audioService.getState();
         }
         // The service receives the new list even when it had no playlist before.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 0;
      }
   }

   /**
    * Reconciles each playlist row's cache entry with the files on storage and with the service's
    * playback, off the UI thread; it returns whether anything changed so onPostExecute can redraw
    * the list.
    */
   final class CacheSyncTask extends AsyncTask {

      Audio180323 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean saveNeeded = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            // Cached files are trusted only when storage is readable, and queued downloads resume
            // only when it is writable.
            boolean keepCache = NetworkUtils.isStorageReadable();
            boolean downloadAllowed = NetworkUtils.isStorageWritable();
            if (activity.audioService != null) {
               // Live states are applied only to the track the service plays from this same
               // playlist; for any other playlist the current item is a placeholder from
               // AudioItem.empty().
               boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentItem;
               if (isCurrentPlaylist) {
                  currentItem = activity.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }
               int n = this.activity.playlist.size();
               // The loop checks cancellation on every row, so onStop can end it early.
               for (int i = 0; i < n && !this.isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.url;
                     boolean current = item.isSameTrack(currentItem);
                     if (activity.audioCacheService.contains(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        File file;
                        boolean reset;
                        // A cached entry stays cached only when storage is readable, the URL is
                        // non-empty and the file at its cache path exists; e.g. a cached track
                        // whose file was deleted is flipped to not cached and a save is requested.
                        if (cacheItem.cached) {
                           reset = true;
                           if (!keepCache) {
                              reset = false;
                           } else {
                              if (activity.audioCacheService == null || url == null || url.length() <= 0) {
                                 reset = false;
                              } else {
                                 file = new File(activity.audioCacheService.getPath(url));
                                 if (!file.exists()) {
                                    reset = false;
                                 }
                              }
                           }
                           if (!reset) {
                              activity.audioCacheService.setCached(url, false);
                              saveNeeded = true;
                           }
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are restarted as plain downloads, but only for
                        // downloadable items that are not live streams.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.download(item.url, false, false);
                           }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           if (!isCurrentPlaylist || !current) {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                              saveNeeded = true;
                           }
                        }
                     }
                     // The current track takes STREAMING, PLAYING or PAUSED from the service; a
                     // stopped service leaves its entry as it is.
                     if (isCurrentPlaylist && current) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                              saveNeeded = true;
                           } else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                              saveNeeded = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           saveNeeded = true;
                        }
                     }
                  }
               }
            } else {
               // Without a bound audio service only the cached-file check runs, with the same
               // conditions as above.
               int n = activity.playlist.size();
               for (int i = 0; i < n && !this.isCancelled(); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.url;
                     if (activity.audioCacheService.contains(url)) {
                        CacheItem ci = activity.audioCacheService.getItem(url);
                        if (ci.cached && (!keepCache || (activity.audioCacheService == null || url == null || url.length() <= 0 || !new File(activity.audioCacheService.getPath(url)).exists()))) {
                           activity.audioCacheService.setCached(url, false);
                           saveNeeded = true;
                        }
                     }
                  }
               }
            }
         }
         // The flag is returned boxed because the task uses the raw AsyncTask types.
         return new Boolean(saveNeeded);
      }

      @Override
      protected final void onCancelled() {

      }

      @Override
      protected final void onPostExecute(Object result) {
         boolean refresh = ((Boolean) result).booleanValue();
         // The list is redrawn only when an entry changed and the view still exists.
         if (!this.isCancelled() && refresh && this.activity.playlistView != null) {
            RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Ids for the managed dialogs created in onCreateDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

   /**
    * Request code for the system write-settings screen, checked in onActivityResult.
    */
   private static final int REQUEST_CODE_MODIFY_SETTINGS = 50;
   /**
    * The pending request type (1 ringtone, 2 notification, 3 alarm, matching the context-menu
    * groups) and its track index; -1 means none, and each outcome resets both.
    */
   private int pendingRequestType = -1;
   private int pendingRequestValue = -1;

   private boolean canWriteSettings() {
      boolean result;
      // Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      } else {
         result = true;
      }
      return result;
   }

   private String statusText;
   private boolean hasTelephony() {
      // Only a TelephonyManager that reports PHONE_TYPE_NONE means no telephony; a missing manager
      // counts as having it.
      boolean hasTelephony = true;
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
         if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
         }
      }
      return hasTelephony;
   }

   private void requestRingtonePermission(int requestType, int trackIndex) {
      // The request is stored first because the permission flow can finish in a later callback.
      pendingRequestType = requestType;
      pendingRequestValue = trackIndex;

      // Without storage write permission the user is asked, after an explanation dialog when the
      // platform says one is due; the request code is the request type so
      // onRequestPermissionsResult can map it back.
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // await user's response
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        break;

                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored pending type, which still equals the requestType given
                        // at the start.
                        ActivityCompat.requestPermissions(Audio180323.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                        break;

                     default:
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestType = -1;
                  pendingRequestValue = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
         }
      } else {
         // With permission already granted the sound is set at once with the matching
         // RingtoneManager type and the pending request is cleared.
         switch (requestType) {
            case 1:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRequestType = -1;
         pendingRequestValue = -1;
      }
   }

   private void requestSettingsPermission(final int requestType, final int trackIndex) {
      pendingRequestType = requestType;
      pendingRequestValue = trackIndex;
      // Asks to open the system screen for this package's write-settings permission; the answer
      // returns to onActivityResult, which continues with the storage permission step.
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestType = -1;
                  pendingRequestValue = -1;
                  break;

               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
                  startActivityForResult(intent, REQUEST_CODE_MODIFY_SETTINGS);
                  break;

               default:
                  pendingRequestType = -1;
                  pendingRequestValue = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingRequestValue = -1;
         }
      });
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener onChoice, DialogInterface.OnCancelListener onCancel) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Both buttons share one listener and are told apart by the which argument; dismissing the
      // dialog goes to the cancel listener.
      builder.setMessage(message).setPositiveButton(android.R.string.ok, onChoice).setNegativeButton(android.R.string.cancel, onChoice).setOnCancelListener(onCancel);
      builder.create().show();
   }

   @Override
   protected void onActivityResult(int requestCode, int result, Intent data) {
      // The chain is: write-settings grant, then storage permission, then setRingtone; a
      // still-missing grant drops the pending request.
      if (requestCode == REQUEST_CODE_MODIFY_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequestType != -1 && pendingRequestValue != -1) {
               requestRingtonePermission(pendingRequestType, pendingRequestValue);
            }
         } else {
            pendingRequestType = -1;
            pendingRequestValue = -1;
         }
      }

      super.onActivityResult(requestCode, result, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1 to 3 map to ringtone, notification and alarm; a denial just drops the request.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared for every code, including those passed to super.
      pendingRequestType = -1;
      pendingRequestValue = -1;
   }

   private boolean isPlayingCurrentPlaylist() {
      // Compares playlists with isSamePlaylist, not identity, so an adopted or reloaded copy of
      // this playlist still counts; most controls and all service broadcasts are gated on this.
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   private void startRefreshAnimation() {
      // With the menu item present its action view becomes a progress spinner; otherwise the flag
      // records the request and onCreateOptionsMenu starts it once the menu exists.
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         refreshInProgress = false;
      } else {
         refreshInProgress = true;
      }
   }

   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         // Removes the spinner if the item exists and always clears the pending flag.
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      refreshInProgress = false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setActivityTitle(R.string.Audio180323_activity_title);

      // The control bar is inflated from a ViewStub; NO_ID lets the inflated root keep the id from
      // its own layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // set up the play and pause buttons
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton) findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      // load the playlist and update the view
      playlistView = (RecyclerView) findViewById(R.id.recycler);
      playlistView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);
      boolean reloadTrackInfo = false;
      // On recreation the track-info state is restored; a fetch in progress or an open dialog both
      // mean the dialog must be rebuilt.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The keys here must match those written in onSaveInstanceState.
         lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null) {
            reloadTrackInfo = true;
         } else {
            reloadTrackInfo = showingTrackInfo;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setStatusText(statusText);
         }
         // Restored so the refresh animation starts again once the options menu is created.
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      playlistLoadPending = false;
      // If the manager is already loading or expanding, for example across a rotation, no second
      // request is sent; the result arrives through the receiver registered in onStart.
      if (Audio180323_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180323_track_types, R.array.Audio180323_track_files);
            needRefreshAction = playlistExpandable;
         }
         // Only an expansion in progress shows the refresh spinner.
         if (Audio180323_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      } else {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio180323_track_types, R.array.Audio180323_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // With no track-info dialog to restore, a saved playlist up to a day old is accepted;
            // otherwise 0 is passed as the maximum age.
            boolean refresh = !showingTrackInfo && !reloadTrackInfo;
            loadPlaylist(refresh ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            // A non-expandable playlist is built synchronously from the four resource arrays with
            // the saved modes and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio180323/playlist_555936_531164_180323";
            Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio180323_track_files, R.array.Audio180323_track_titles, R.array.Audio180323_track_descriptions, R.array.Audio180323_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.className = getClass().getName();
            playlist = resourceExpander.build();
            refreshPlaylistView();
         }
      }

      // required to make sure the system handles the volume keys
      // correctly
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // load the content ad
      AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      // Save the initial default display rotation
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // -1 derives the colors from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only manager-backed playlists refresh on restart: an EXPANDED status expands again, a
      // SAVED one reloads with a day's maximum age, and any other status does nothing.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio180323_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onResume() {

      super.onResume();
   }

   @Override
   protected void onUserLeaveHint() {

   }

   @Override
   protected void onPause() {
      super.onPause();

      // Saving the list position here lets refreshPlaylistView scroll back to it later.
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   protected void onStart() {
      super.onStart();

      // The player type comes from preferences on every start.
      playerType = PodcastPreferences.getPlayerType(this);
      // The audio service is bound with its START action unless a bind is already done or in
      // flight.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent startIntent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
         bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start and unbound on every stop.
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      // Receivers are registered only while their field is null; onStop unregisters and clears
      // them, so each start registers one of each.
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         SetRingtoneReceiver receiver = new SetRingtoneReceiver();
         if (receiver != null) {
            ringtoneReceiver = receiver;
            registerReceiver(receiver, intentFilter);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
         if (receiver != null) {
            playlistManagerReceiver = receiver;
            registerReceiver(receiver, intentFilter);
         }
      }
      // The service may not be bound yet, in which case the bar stays disabled until
      // onServiceConnected calls this again.
      updateSeekBar();

   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Records that the instance is being retained; onPause clears the flag.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // A fetch in progress is saved so onCreate can rebuild the track-info flow.
      if (pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadTrackHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The dialog's scroll offset is read live from its view while it is showing.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      // refreshInProgress is saved under the key onCreate reads back.
      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Save the playlist only if not currently expanding or saving

      if (playlistExpandable) {
         // Saving is skipped while the manager is still saving or expanding.
         if (!Audio180323_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      // The sync task is cancelled before the cache service is unbound, so it stops reading that
      // service.
      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }
      // The audio service is unbound only when bound, and both flags are cleared so onStart binds
      // again.
      if (serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      // Unconditional because onStart binds the cache service every time.
      unbindService(cacheServiceConnection);
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cleared views are looked up again by the lazy setters and updateSeekBar.
      titleView = null;
      seekBar = null;

      stopRefreshAnimation();
      // Stopping the blinker may leave the time hidden, so it is made visible again.
      if (blinker != null) {
         blinker.stop();
      }
      if (currentTimeView != null) {
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // An unfinished metadata fetch is cancelled so its callback cannot reach a destroyed
      // activity.
      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
   }

   /**
    * needRefreshAction keeps the refresh item in the menu; refreshMenuItem is null when the item
    * was removed; refreshInProgress means a spinner was requested before the item existed.
    */
   private boolean needRefreshAction;
   private MenuItem refreshMenuItem;
   private boolean refreshInProgress;

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // Share is pinned to the action bar with its icon, or removed entirely.
      if (shareMenuEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only for expandable playlists, and a spinner requested earlier
      // starts now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.createOptionsMenu(inflater, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            // Scrolls the list to the current track, using whether the service plays this
            // playlist.
            PlaylistAdapter.scrollToCurrentTrack(this, isPlayingCurrentPlaylist(), audioService, layoutManager);
            handled = true;
            break;

         case R.id.refresh:
            // The position is saved first so the rebuilt list scrolls back to it after
            // PLAYLIST_EXPANDED.
            saveListPosition();
            expandPlaylist();
            AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180323");
            AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
            handled = true;
            break;

         case R.id.repeat_mode_all:
            // Repeat items are handled only when a playlist exists; otherwise they go to super.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;

         case R.id.share: {
            String text = "";
            // The share text prefers the service's now-playing text (skipping the no-track
            // placeholder) plus the URL when the item allows it, e.g. "Song A" gives the
            // listening-to text for "Song A" followed by a space and the URL; otherwise the label
            // of the playlist's current item; if still empty, the station name.
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.shouldShareUrl()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentItem.url;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = buildTrackLabel(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
               text = getString(R.string.listening_to, StationNameResolver.resolve(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
         }

         case R.id.shuffle_mode_off:
            // Both shuffle items return false here, so the item is also passed to
            // super.onOptionsItemSelected.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.stop:
            // Stop sends the action only with a service reference, but counts as handled either
            // way.
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

         default:
            handled = false;
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      int id;

      // Set the menu item that corresponds to the current shuffle mode
      MenuItem subItem = menu.findItem(R.id.shuffle_mode);
      if (subItem != null) {
         SubMenu subMenu = subItem.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Each time the menu opens, the radio item matching the stored shuffle mode is
            // checked.
            id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            subItem = subMenu.findItem(id);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      // Set the menu item that corresponds to the current repeat mode
      subItem = menu.findItem(R.id.repeat_mode);
      if (subItem != null) {
         SubMenu subMenu = subItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat radio item follows the stored mode, with OFF for any other value.
            switch (repeatMode) {
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  id = R.id.repeat_mode_off;
                  break;
            }
            subItem = subMenu.findItem(id);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
      // The group id encodes the action and the item id carries the row index, both read back in
      // onContextItemSelected.
      if (playlist != null) {
         if (playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               // Track info is offered only when the row has an item.
               menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
               // The ringtone entry also needs telephony.
               if (hasTelephony()) {
                  menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
               }
            }
            if (notificationEnabled) {
               menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
               menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
               menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
         }
      }
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row with no position, are ignored.
      if (position >= 0) {
         playTrack(position);
         AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180323");
      }
   }

   private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackMetadata) {
      // The fetch is over once this runs, so its task and item are cleared at once, while the UI
      // work is posted to the handler.
      metadataTask = null;
      pendingTrackInfoItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_TRACK_INFO_PROGRESS);
               // Without metadata only the item's title shows and the stream section is blank,
               // which hides it.
               if (trackMetadata == null || trackMetadata == TrackMetadata2.empty()) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               } else {
                  String separator = System.getProperty("line.separator");
                  // A song title is appended after a blank line, e.g. item "Radio" with song
                  // "Tune" gives "Radio", two line separators, then "Tune".
                  if (trackMetadata.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + separator + separator + trackMetadata.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  StringBuilder shoutcast = new StringBuilder();
                  // An online value of 0 reports offline; listener counts, peak, maximum and
                  // bitrate follow on separate lines.
                  if (trackMetadata.online == 0) {
                     shoutcast.append(getString(R.string.metadata_status_offline));
                  } else {
                     shoutcast.append(getString(R.string.metadata_status_online));
                  }
                  shoutcast.append(separator).append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(separator).append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)).append(separator).append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)).append(separator).append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));
                  trackInfoShoutcast = shoutcast.toString();
               }
               // Stream metadata has no artist, album or year, so those sections are hidden.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               Audio180323.this.showDialog(DIALOG_TRACK_INFO);
               // The callbacks mark a failing URL before calling this, so the event tells whether
               // the stream's metadata was usable.
               if (hasNewTrackHtml(item.url)) {
                  AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
               } else {
                  AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
               }
            }
         });
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      // Managed dialogs are created once and reused; onPrepareDialog fills them each time they are
      // shown.
      switch (id) {
         default:
            dialog = super.onCreateDialog(id);
            break;

         case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog cancels the fetch, so its result never opens
                  // the info dialog.
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
            });
            break;

         case DIALOG_TRACK_INFO:
            // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Dismissing the dialog clears the flag so it is not restored after recreation.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            });
            dialog = alert.create();
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
         // Fills the view only while the dialog is meant to be showing.
         if (showingTrackInfo && trackInfoView != null) {
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
               // An empty title shows a fixed "no title" text.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  view.setText(trackInfoTitle);
               } else {
                  view.setText(getString(R.string.track_has_no_title));
               }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stream and description sections each show their heading,
            // divider and text only when the text is non-empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoArtist);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoAlbum);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoYear);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoShoutcast);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoDescription);
                  view.setVisibility(View.VISIBLE);
                  // The scroll offset is restored after layout by posting, and only when a
                  // description is shown.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
         // Preparing the progress dialog is what starts the fetch for the pending item.
         final AudioItem trackInfoItem = pendingTrackInfoItem;
         if (trackInfoItem != null) {
            // Live streams use the stream metadata fetch unless this URL failed last time, in
            // which case the info opens at once without the stream section.
            if (trackInfoItem.type.isLiveStream()) {
               if (hasNewTrackHtml(trackInfoItem.url)) {
                  pendingTrackInfoItem = trackInfoItem;
                  RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
                     @Override
                     public void onError(String html, int code) {
                        // Codes -1 and -3 mean invalid html: the url is not fetched again, and
                        // the dialog opens without the stream section.
                        if (code == -1 || code == -3) {
                           lastBadTrackHtml = trackInfoItem.url;
                        }
                        showTrackInfo(trackInfoItem, TrackMetadata2.empty());
                     }

                     @Override
                     public void onTrackInfoLoaded(TrackMetadata2 data) {
                        // An empty result also marks the URL, so it is not fetched again.
                        if (data == null || data == TrackMetadata2.empty()) {
                           lastBadTrackHtml = trackInfoItem.url;
                        }
                        showTrackInfo(trackInfoItem, data);
                     }
                  };
                  RemoteTrackInfoTask2 remoteTask = new RemoteTrackInfoTask2(callback);
                  metadataTask = remoteTask;
                  remoteTask.execute(trackInfoItem.url);
               } else {
                  showTrackInfo(trackInfoItem, TrackMetadata2.empty());
               }
            } else {
               pendingTrackInfoItem = trackInfoItem;
               MetadataListener callback = new MetadataListener() {
                  @Override
                  public void onMetadataLoaded(TrackMetadata data) {
                     // The tags fill the artist, album and year sections and the stream section
                     // stays blank. Without tags only the item's own title shows.
                     metadataTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                     // The tag title wins when non-empty; otherwise the item's title is used.
                     trackInfoTitle = data != null && data.title != null && data.title.length() > 0 ? data.title : trackInfoItem.title;
                     trackInfoArtist = data != null ? data.artist : "";
                     trackInfoAlbum = data != null ? data.album : "";
                     trackInfoYear = data != null ? data.year : "";
                     trackInfoShoutcast = "";
                     trackInfoDescription = trackInfoItem.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(DIALOG_TRACK_INFO);
                     AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
                  }
               };
               // Packaged assets are read through a file descriptor; other items are fetched by
               // URL.
               if (trackInfoItem.isAsset()) {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                  metadataTask = assetInfoTask;
                  try {
                     String url = trackInfoItem.url;
                     String folder = playlist != null ? playlist.folder : null;
                     // A non-empty playlist folder is prefixed, e.g. folder "music" and URL
                     // "a.mp3" open "music/a.mp3".
                     if (folder != null && !"".equals(folder)) {
                        url = folder + "/" + url;
                     }
                     assetInfoTask.execute(getAssets().openFd(url));
                  } catch (IOException e) {
                     e.printStackTrace();
                     metadataTask = null;
                     pendingTrackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio180323.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                              Audio180323.this.showTrackInfo(trackInfoItem, TrackMetadata2.empty());
                           }
                        });
                     }
                  }
               } else {
                  RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                  metadataTask = remoteTask;
                  remoteTask.execute(trackInfoItem.url);
               }
            }
         } else {
            // With no pending item the progress dialog is removed on the handler's next turn and
            // only an analytics event is logged.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Audio180323.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               });
            }
            AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean isHandled = false;
      String text;
      // The item id is the row index set in onCreateItemContextMenu; -1 goes to super.
      int itemIndex = item.getItemId();
      if (itemIndex != -1) {
         isHandled = true;
         switch (item.getGroupId()) {
            default:
               isHandled = super.onContextItemSelected(item);
               break;

            case 1:
               if (ringtoneEnabled) {

                  // Groups 1 to 3 first make sure system settings can be written, then ask for
                  // storage permission, and finally set the sound.
                  if (canWriteSettings()) {
                     requestRingtonePermission(1, itemIndex);
                  } else {
                     requestSettingsPermission(1, itemIndex);
                  }
               }
               break;

            case 2:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     requestRingtonePermission(2, itemIndex);
                  } else {
                     requestSettingsPermission(2, itemIndex);
                  }
               }
               break;

            case 3:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     requestRingtonePermission(3, itemIndex);
                  } else {
                     requestSettingsPermission(3, itemIndex);
                  }
               }
               break;

            case 4: // the station share context menu was selected
               if (shareEnabled) {
                  text = "";
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(itemIndex);
                     if (audioItem != null) {
                        // The fallback below applies only when the label comes back empty.
                        text = buildTrackLabel(audioItem);
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, StationNameResolver.resolve(this, stationId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;

            case 6: // Get track info for an item
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     pendingTrackInfoItem = audioItem;
                     // The actual fetch starts when the progress dialog is prepared.
                     showDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
               break;

            case 11: // Download an item and play it
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     // The bound cache service is called directly; otherwise the download is sent
                     // as an intent with the URL and the autoplay flag.
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, true);
                     } else {
                        Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                     AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180323");
                  }
               }
               break;

            case 12: // Download an item
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, false);
                     } else {
                        Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;

            case 13: // Cancel a download
               // Cancelling needs the bound cache service; without it nothing happens.
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.url);
                  }
               }
               break;

            case 14: // Play an item in the playlist
               // Playing from the list and playing from the cache both go through playTrack.
               playTrack(itemIndex);
               AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180323");
               break;

            case 15: // Play an item from the cache
               playTrack(itemIndex);
               AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180323");
               break;

            case 16: // Pause an item
               // Pause acts only when this row is the service's current track in this playlist.
               if (audioService != null && playlist != null) {
                  boolean playable = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (playable) {
                     playable = playlist.isCurrentIndex(itemIndex);
                     if (playable) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                     }
                  }
               }
               break;

            case 17: // Stop an item
               // Stop has the same guard as pause.
               if (audioService != null && playlist != null) {
                  boolean playable = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (playable) {
                     playable = playlist.isCurrentIndex(itemIndex);
                     if (playable) {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                     }
                  }
               }
               break;

            case 18: // Reset the progress on an item in the cache
               if (audioService != null && playlist != null) {
                  boolean refresh;
                  // For the playing row the service also seeks to 0; otherwise only the stored
                  // progress is reset, and the list redraws in both cases.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                     audioService.playerType = 0;
                     audioService.setShouldResume(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                     }
                     refresh = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                     refresh = true;
                  } else {
                     refresh = false;
                  }
                  if (refresh) {
                     RecyclerView.Adapter adapter = playlistView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            case 19: // Delete an item from the cache
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     // Deleting uses the bound service when available and an intent otherwise.
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.url);
                     } else {
                        Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                        startService(intent);
                     }
                  }
               }
               break;
         }

      } else {
         isHandled = super.onContextItemSelected(item);
      }
      return isHandled;
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         // SHUFFLE keeps the current drawable and uses the primary tint; any other mode resets the
         // shuffle icon with the secondary tint.
         switch (shuffleMode) {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }


   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         // ONE_TRACK has its own icon; ALL_TRACKS shares OFF's icon and differs only by its
         // primary tint.
         switch (repeatMode) {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int toolbarIconColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
               view.setColorFilter(toolbarIconColor);
               view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }


   private void setRingtone(int trackIndex, int ringtoneType) {
      AudioItem item;
      // Needs mounted external storage, a valid row and a non-live item; ringtones also need
      // telephony.
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            } else {
               item = null;
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  String typeName = ringtoneTypeName(ringtoneType);
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
               } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  // The item, its folder and the sound type go to SetRingtoneService, whose result
                  // broadcasts are registered in onStart.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String typeName = ringtoneTypeName(ringtoneType);
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
      }
   }

   private String ringtoneTypeName(int ringtoneType) {
      String typeName = null;
      // Only the three RingtoneManager types used here are accepted; any other throws.
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return typeName;
   }

   private String buildTrackLabel(AudioItem item) {
      String label = "";
      // Builds "title (artist, album, year)" with only the non-empty parts, e.g. title "Song",
      // artist "Ann", year "1999" gives "Song (Ann, 1999)", then appends the URL when the item
      // allows sharing it.
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasAlbum) {
                  title += album;
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            if (item.shouldShareUrl()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.url;
            }
            label = title;
         } else {
            // Without a title the URL alone is used, and a null item gives an empty label.
            if (item.url != null && item.url.length() > 0) {
               label = item.url;
            }
         }
      }
      // The label is always wrapped in the listening-to string.
      return getString(R.string.listening_to, label);
   }

   /**
    * Registered in onStart for the ringtone service's two broadcasts; its onReceive takes no
    * action.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receives notifications when audio actions are performed.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts about a playlist other than this one are ignored.
         if (!isPlayingCurrentPlaylist()) {
            return;
         }
         if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
            // player state changed
            String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
            intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant, as valueOf throws otherwise.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
               case Preparing:
                  // Preparing shows the pause button and resets the time to 0:00 before a position
                  // is known.
                  if (audioService != null) {
                     setStatusText(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Playing:
                  // Playing refreshes the seek bar, which restarts the once-a-second updates.
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;

               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // Stopping clears the title unless it already shows the no-track placeholder.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setStatusText("");
                  }
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
            }
            // Every state change redraws the list so the rows show the new playback state.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
            // player progress changed
            if (seekBar != null) {
               // The position defaults to 0 when the extra is missing.
               int position = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
            // Empty text shows the no-track placeholder; while the service is stopped, new text
            // blanks a real title but replaces the placeholder, e.g. a stopped service sending
            // "Song" while "Old" is shown gives "".
            if (status == null || status.length() == 0) {
               status = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  status = "";
               }
            }
            setStatusText(status);
         } else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
            // Errors replace the status text; a missing message is ignored.
            if (errorMessage != null) {
               setStatusText(errorMessage);
            }
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the playlist is replaced: the service is updated when it exists and
            // either has no playlist or holds this one; e.g. a service playing another list keeps
            // it.
            boolean updateService = true;
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               updateService = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio180323_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               // The manager's loaded playlist replaces the activity's, with the modes re-applied
               // from preferences.
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // The loaded playlist is written back to the file.
               savePlaylist();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 0;
               }
               updateSeekBar();
               // A paused service playing this list starts the time blinking again.
               if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         } else if ("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no usable saved playlist exists, it is rebuilt by expanding.
            expandPlaylist();
         } else if ("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService = true;
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               updateService = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio180323_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 0;
               }
            }
            // The spinner stops even if no expanded playlist came back.
            stopRefreshAnimation();
         } else if ("com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
            if (error != null) {
               // Only ERROR_EXPANDING stops the spinner here; valueOf throws for a status name
               // that is not a PlaylistStatus.
               PlaylistStatus status = PlaylistStatus.valueOf(error);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
               }
            }
         }
      }
   }
}
