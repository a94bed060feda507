/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, a
 * seek bar and time labels, and drives playback through a bound AudioService, both by direct calls
 * and by start intents. The playlist is built straight from resource arrays, or comes from
 * Audio180313_PlaylistManager: that service is started with LOAD, EXPAND or SAVE intents, and its
 * result comes back through its static current playlist plus a broadcast. onStart binds the player
 * and cache services and registers three receivers, and onStop undoes all of that, saves an
 * expandable playlist and cancels the cache sync. The playlist field, the service's playlist and
 * the adapter's playlist are kept in step by isSamePlaylist checks, so most control updates apply
 * only while the service plays this activity's list. Context-menu actions cover track info
 * dialogs, cache downloads, sharing and setting a track as a ringtone, notification or alarm sound
 * after permission checks.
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
import android.graphics.Color;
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's context-menu and
 * item-click listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Audio180313 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean sPlaybackEnabled = true;
    private static MivorioActivity.AdHelper sAppHelper = new MivorioActivity.AdHelper();

    /**
     * Syncs the seek bar and time labels with the service. The bar is disabled when no service is
     * bound or the service plays another playlist. Otherwise its maximum and progress come from
     * the service, and a position or duration of -1 shows as 0:00. While playing, it schedules
     * progressUpdater one second later. Each call installs a fresh change listener and refreshes
     * the play and pause buttons.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // trackTitleView is null after onStop or playTrackAt cleared it, so the title
                    // is refilled from the service's now-playing text.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // A position of -1 is shown as zero rather than being passed to the bar.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second refresh. progressUpdater reposts itself only
                        // while isPlaying stays true, so the chain ends on its own after a pause
                        // or stop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Not prepared yet: the bar is enabled but stays at zero, and the time labels
                    // keep whatever text they had.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act. Programmatic setProgress calls from the updater and
                        // the receiver also fire this callback, with fromUser false, and must not
                        // seek. A drag while another playlist plays only moves the label, not the
                        // player.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Passes the service's raw playing flag; updatePlayPauseButtons masks it with
                // isPlayingThisPlaylist itself.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * False with no bound service or no playlist yet. Otherwise the lists are compared with
     * Playlist.isSamePlaylist, so a separate instance of the same list still counts as this
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the player's STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR actions, and unregistered in onStop, so it
     * runs only between those two calls. As a context-registered receiver it runs on the main
     * thread and updates views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Updates only matter while the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum name string. valueOf throws when the extra is
                // missing or names no PlaybackState, so the sender must always include a valid
                // name.
                String stateString = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                // Stopped resets the bar and the elapsed time, shows the play button, and ends
                // blinking with the time left visible. The title is cleared unless it already
                // shows the no-track text.
                case Stopped:
                    // The field may be null after onStop, so it is looked up again before
                    // resetting.
                    if (seekBar == null)
                        seekBar = (SeekBar)Audio180313.this.findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Preparing already shows the pause button, because updatePlayPauseButtons gets
                // true, while the position resets to zero for the new track.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // updateSeekBar reloads the maximum, position and total time and starts the
                // one-second updater.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused starts the blink timer, which toggles the elapsed-time label. The
                // Stopped, Preparing and Playing cases stop it and force the label visible, so it
                // is never left hidden.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;

                default:
                    break;
                }

                // All rows are redrawn after any STATE_CHANGED broadcast for this playlist,
                // including states that fall to the default case. recyclerView is set in onCreate,
                // so it is present here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position broadcast only moves the bar and label once the bar has been found. A
                // missing extra counts as position 0.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text becomes the no-track string. A real text is replaced by
                // an empty title when the player is stopped and the title currently shows
                // something other than no-track, which matches the clearing done for Stopped.
                String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered and unregistered together with the other receivers in onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt
     * Audio180313_PlaylistManager.getCurrentPlaylist() as the playlist, with the saved repeat and
     * shuffle modes. NOT_LOADED falls back to expanding from resources, and an ERROR carrying
     * ERROR_EXPANDING only clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service only if it has none or plays this one.
                boolean resetHighlighting = false;
                // resetHighlighting is computed against the old playlist, before it is replaced.
                // It is true when a service is bound and holds either no playlist or the same one.
                // Example: the service plays another activity's list, so the flag stays false and
                // that playback is left alone.
                if (audioService != null)
                {
                    resetHighlighting = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                    {
                        resetHighlighting = false;
                    }
                }

                // Modes come from preferences and overwrite whatever the loaded playlist carried,
                // so the user's latest toggle wins.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager passes the result through a static field; this branch reads no
                // extras. A null result means nothing usable was loaded, and the broadcast is
                // ignored.
                Playlist loadedPlaylist = Audio180313_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter update, so the new instance already carries the
                    // service's current index and state when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the merged playlist back to the same JSON file. savePlaylistFile also
                    // makes it the manager's static current playlist.
                    savePlaylistFile();

                    if (resetHighlighting)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Refreshes the controls now that isPlayingThisPlaylist compares against the
                    // new instance.
                    updateSeekBar();

                    // Restarts blinking for a list that was paused before the reload, because
                    // updateSeekBar does not start the timer.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so the tracks are rebuilt from resources.
                // expandPlaylist also shows the refresh spinner, which the EXPANDED and
                // ERROR_EXPANDING branches hide again.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new playlist to the service only if it has none or plays this one.
                boolean resetHighlighting = false;
                if (audioService != null)
                {
                    resetHighlighting = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                    {
                        resetHighlighting = false;
                    }
                }

                // Same adoption as for a loaded playlist, but this branch does not save (the
                // expand request already asked for SAVE_AFTER_EXPANDING), does not refresh the
                // seek bar and does not restart blinking.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio180313_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (resetHighlighting)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when getCurrentPlaylist returned null, so the spinner does not stay up
                // after an expansion finishes.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do here
            }
            else if ("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name; valueOf throws on a name outside
                // that enum.
                String statusString = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by saveListPosition. When pendingPlaylistSync is set and a service is bound, it
     * may start the first track and then clears the flag.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio180313);

                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // getPreferences opens this activity's private file. It is separate from the named
            // file that getPrefs uses for the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Defaults to the top row when nothing has been saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingPlaylistSync && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. A stopped service always restarts at track 0, while a
                // paused one restarts only when it holds a different playlist, so a paused copy of
                // this list can still resume where it was.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service. When both lists are the same playlist, it first copies the
     * service's current track index and playback state onto newPlaylist. If the service holds a
     * different playlist, it returns early and that playlist stays in place. With no service
     * playlist at all, newPlaylist is set as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.beginComparison();
            // Both callers assign newPlaylist to the field before calling, so this compares
            // against the new instance. When they are equal, only the state is copied.
            if (!servicePlaylist.equals(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Carry the service's current track over to the new playlist instance.
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service list's own index is trusted only if it points at the item the
                // service is actually playing. Otherwise the playing item is looked up in the new
                // list, first as an item and then by URL. Example: in a reordered list the track
                // moved from row 2 to row 5, so it is found at 5.
                if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null)
                    {
                        trackIndex = newPlaylist.indexOf(serviceTrack);
                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(serviceTrack.url);
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }
                // An index that fails isValidIndex, such as -1 when the track is not found, leaves
                // newPlaylist's own current index unchanged.
                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }
            // The state is copied whether or not the index had to be searched, and
            // saveListPosition later stores it.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    /**
     * True only with a given cache service, a non-empty url and an existing file at the service's
     * local path for it.
     */
    private boolean isCached(AudioCacheService service, String url)
    {
        return service != null && url != null && url.length() > 0 && new File(service.getPath(url)).exists();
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
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio180313_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return sAppHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager service to write the current playlist to
     * Audio180313_playlist.json. The playlist itself is passed through the manager's static
     * current playlist, which is set before startService so it is in place when the intent is
     * handled.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent(
                "com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.action.SAVE"
                , null, Audio180313.this, Audio180313_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180313_playlist.json");

        Audio180313_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read the same JSON file, passing maxAgeMilliseconds as
     * MAX_AGE_MILLISECS. onCreate passes one day, or 0 when track info was showing or pending, and
     * onRestart passes one day. PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(
                "com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.action.LOAD"
                , null, Audio180313.this, Audio180313_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180313_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds a playlist from an expander with the fixed key, automatic expand mode, saved modes
     * and this class name, but with no tracks added. It publishes that playlist as the manager's
     * current one, then asks the manager to fill it from the four track resource arrays and save
     * the result. Shows the refresh spinner, which PLAYLIST_EXPANDED or ERROR_EXPANDING later
     * hides.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Audio180313_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio180313/playlist_555936_531164_180313";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Playlist expansionPlaylist = expander.build();
        Audio180313_PlaylistManager.setCurrentPlaylist(expansionPlaylist);

        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180313_track_files);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180313_track_titles);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180313_track_descriptions);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180313_track_types);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180313_playlist.json");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause when the caller says playing and the
     * service is playing this activity's list, play in every other case. Both buttons are looked
     * up lazily if the fields are still null.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Because of this mask, playback of another activity's list always shows this screen's
        // play button.
        isPlaying = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (!isPlaying)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (!isPlaying)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its group id as the action code and
     * the row index as its item id, and onContextItemSelected reads both back: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. Track info needs an item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // A missing playlist or an invalid index leaves the menu empty, without even a header.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (item != null)
        {
            menu.add(6
                    , index, 0, R.string.audio_context_menu_track_info);
        }

        if (ringtoneAllowed && isPhoneDevice())
            menu.add(1
                    , index, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2
                    , index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3
                    , index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4
                    , index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Set while the activity is retaining its instance for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Starts at -1 and is set to the display's rotation in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Copy of the title text, kept even when the view is missing. It is saved as StatusText, and
     * the receiver compares it with the no-track string.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * Records the text first so it survives a missing view, then writes it to the title view,
     * which is looked up on demand.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * True when the track resources need the playlist manager. It is restored from saved state and
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Also toggled by the blink timer; every path that stops the timer sets this label visible
     * again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Checks in turn for mounted external storage, a playlist, an item at the index, an item that
     * is not a live stream, and, for ringtones only, a phone radio. At the first failure it shows
     * a toast and returns. Then SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type. Example: a notification sound on a device without a phone passes,
     * since only TYPE_RINGTONE is blocked.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        String sdCardStatus = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdCardStatus))
        {
            // ringtoneType must be one of the three RingtoneManager types, or getSoundTypeName
            // throws while this toast is being built.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index))
            audioItem = playlist.getItem(index);
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels. Any other value, such
     * as RingtoneManager.TYPE_ALL, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int rintoneType)
    {
        String mediaTypeStr = "";
        switch (rintoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            mediaTypeStr = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            mediaTypeStr = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            mediaTypeStr = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + rintoneType);
        }
        return mediaTypeStr;
    }

    /**
     * Counts the device as a phone when the telephony service is missing, as well as when it
     * reports any phone type other than PHONE_TYPE_NONE; only an explicit NONE gives false.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Always returns "audio_event".
     */
    final private static String getEventAction()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The RecyclerView
     */
    protected RecyclerView recyclerView;

    /**
     * The LayoutManager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * A white primary color leaves the controls background as laid out; any other color is stored
     * and painted on music_controls. The accent color always goes to applyTintColor, where white
     * means the colors are taken from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int accentColor)
    {
        if (primaryColor != Color.WHITE)
        {
            musicControlsColor = primaryColor;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(musicControlsColor);
        }

        applyTintColor(accentColor);
    }

    private int musicControlsColor;

    /**
     * Before Android 6.0 (API 23) this access is granted at install, so true is returned; from
     * then on Settings.System.canWrite decides.
     */
    final private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * The menu action (1 ringtone, 2 notification, 3 alarm) and the row waiting on a permission
     * answer, with -1 meaning none. The action code doubles as the storage permission request
     * code, which onRequestPermissionsResult maps back to a sound type.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Request code for the system write-settings screen, distinct from the 1 to 3 codes used for
     * storage permission requests.
     */
    static private final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reads the PLAYLIST_MODE preference, defaulting to SEQUENTIAL. The fallback to the playlist's
     * mode, then the service's, then SEQUENTIAL runs only when getPrefs returns null. An unknown
     * stored name makes valueOf throw rather than fall back.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getSavedShuffleMode, with the key REPEAT_MODE and the default OFF, falling
     * back to the playlist, the service or OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation as NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * Replaces the refresh item with a progress view. If the menu does not exist yet, the request
     * is remembered in progressPending and replayed by onCreateOptionsMenu; it is also saved
     * across recreation as StartProgressWhenActionReady.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending request, so a menu created later shows
     * no spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressPending = false;
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread. It clears the
     * cached flag where the file cannot be confirmed, starts queued downloads, and resets PLAYING
     * or STREAMING marks so only the track the service plays from this list carries one. It
     * returns whether anything changed, and onPostExecute redraws the rows only then. The activity
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio180313 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean modified = false;

            // The service is read into a local once; onStop may null the field while the loop
            // runs, and this local keeps working.
            final AudioCacheService cache = activity.cacheService;
            if (activity.playlist != null && cache != null)
            {
                // allowDelete false clears every cached flag, because the file check is then
                // skipped. allowDownload false leaves queued items waiting.
                boolean allowDelete = NetworkUtils.isStorageReadable();
                boolean allowDownload = NetworkUtils.isStorageWritable();

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean isActivityPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    // When the service plays some other playlist, AudioItem.empty() is used as the
                    // now-playing item, so no row of this list matches it.
                    AudioItem nowPlayingItem = (isActivityPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int maxItems = activity.playlist.size();
                    for (int i = 0; i < maxItems; i++)
                    {
                        // Checked for each item, so cancel(true) from onStop ends the scan without
                        // finishing the list.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.url;
                            boolean isNowPlaying = item.isSameTrack(nowPlayingItem);

                            if (cache.contains(itemUrl))
                            {
                                CacheItem cacheItem = cache.getItem(itemUrl);
                                // A row marked cached keeps the mark only when the file check is
                                // allowed and a file exists at the service's path for the URL.
                                // Example: allowDelete is true but the file was deleted, so
                                // isCached is false and the mark is cleared.
                                if (cacheItem.cached && !(allowDelete && activity.isCached(cache, itemUrl)))
                                {
                                    cache.setCached(itemUrl, false);
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when storage allows it and
                                // the item is downloadable and not a live stream. The arguments
                                // match the non-autoplay download action of the context menu.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cache.download(item.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on anything other than the track
                                    // the service is playing from this list is stale and is reset
                                    // to STOPPED.
                                    if (!isActivityPlaylist || !isNowPlaying)
                                    {
                                        cache.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The now-playing row then gets the mark that matches the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the mark as it is. These calls run even when the URL
                            // has no cache entry.
                            if (isActivityPlaylist && isNowPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cache.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        cache.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cache.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no audio service so just do a simple cache check without any unwanted downloads
                    int maxItems = activity.playlist.size();
                    for (int i = 0; i < maxItems; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.url;

                            if (cache.contains(itemUrl))
                            {
                                CacheItem cacheItem = cache.getItem(itemUrl);
                                if (cacheItem.cached && !(allowDelete && activity.isCached(cache, itemUrl)))
                                {
                                    cache.setCached(itemUrl, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            // Runs on the main thread; the isCancelled check keeps rows from being redrawn after
            // onStop cancelled the task.
            Boolean modified = (Boolean)object;
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Set when the cache service connects and nulled in onStop. While it is null, the context-menu
     * download and delete actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheListener cacheHelper;
    private CacheSyncTask cacheSyncTask;

    /**
     * On connection, queues a save of the cache state to Audio180313_cache.dat and launches a new
     * CacheSyncTask for this activity. A new task is created each time because an AsyncTask
     * instance can be executed only once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.queueSave("Audio180313_cache.dat");
            // Reconcile the rows with the cache and the player now that both can be read
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio180313.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    /**
     * serviceBound becomes true in onServiceConnected. bindingStarted marks a bind in progress, so
     * onStart does not bind twice before the connection arrives. onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Only shareAllowed starts true, so the ringtone, notification and alarm entries stay out of
     * the context menu unless these flags change.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action or is
     * removed.
     */
    private boolean shareMenuEnabled = true;

    private MenuItem refreshMenuItem;
    private boolean progressPending;

    /**
     * Once the player service connects, refreshes the controls, restarts blinking for a paused
     * player and then reconciles playlists. A missing or empty service list gets this activity's
     * list, with resume turned off. A service already holding the same list wins: its instance
     * replaces the field and the adapter's data. A service holding another list is left alone.
     * Icons are updated last from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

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
                    // After this, the activity and the service share one Playlist object, so index
                    // changes made by either are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                if (pendingPlaylistSync)
                {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Cleared in onCreate. When true, refreshPlaylistView or onServiceConnected starts a track and
     * then clears it.
     */
    private boolean pendingPlaylistSync;

    // Blinks the elapsed time while playback is paused.
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each run applies blinkVisible and then flips it, so the label alternates between
                // visible and invisible on each tick of the RepeatingTask.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from loader callbacks run
     * there and can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for an item. A titled item gets its non-empty album, artist and year
     * in parentheses, separated by commas, plus the URL when shouldShareUrl allows. Example: title
     * A, no album, artist B, year C gives "A (B, C)". An untitled item falls back to its URL
     * alone, and null gives an empty name; the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String stationName = "";
        if (item != null)
        {
            stationName = item.title;
            if (stationName == null || stationName.length() <= 0)
            {
                stationName = (item.url != null && item.url.length() > 0 ? item.url : "");
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear)
                {
                    stationName += " (";
                    if (haveAlbum)
                    {
                        stationName += album;
                        if (haveArtist)
                            stationName += ", " + artist;
                        if (haveYear)
                            stationName += ", " + year;
                    }
                    else if (haveArtist)
                    {
                        stationName += artist;
                        if (haveYear)
                            stationName += ", " + year;
                    }
                    else if (haveYear)
                    {
                        stationName += year;
                    }
                    stationName += ")";
                }
                if (item.shouldShareUrl())
                {
                    String source = item.url;
                    if (stationName.length() > 0)
                        stationName += " ";
                    stationName += source;
                }
            }
        }
        return getString(R.string.listening_to, stationName);
    }

    /**
     * Request codes 1, 2 and 3 are the storage requests made by setSoundWithPermission with the
     * menu action as the code. A grant runs setAsSound for the remembered row with the matching
     * RingtoneManager type. A denial, or an empty result from an interrupted request, does
     * nothing. The pending pair is cleared afterwards in every case, even for codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Remembers the action and row, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the code
     * either explains first with a dialog whose OK asks for it, or asks directly; the answer
     * arrives in onRequestPermissionsResult. If it is already granted, actions 1, 2 and 3 map to
     * the ringtone, notification and alarm types and setAsSound runs at once.
     */
    private void setSoundWithPermission(int ringtoneType, int index)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the field, because this click can arrive later; it
                                    // still holds ringtoneType unless another request replaced it.
                                    ActivityCompat.requestPermissions(Audio180313.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            switch (ringtoneType)
            {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Cleared only on this immediate path; the request paths leave the pair for the result
            // callback.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Keeps the action and row, then explains why write-settings access is needed. OK opens the
     * system screen for this package, and onActivityResult continues from there; cancel or back
     * drops the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI is built from the literal package name, so the
                            // settings screen opens for this app directly.
                            settingsIntent.setData(Uri.parse("package:" + "com.mivorio.dev531164.app555936"));
                            startActivityForResult(settingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Ignores resultCode and re-checks canWriteSettings instead. If access was granted and a
     * request is pending, the storage step follows through setSoundWithPermission; otherwise the
     * pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons, so it must switch on which. Dismissing the dialog with
     * back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * SHUFFLE tints the current drawable with primaryColor. SEQUENTIAL and any other value reset
     * the shuffle drawable and tint it with accentColor. Both colors are set by applyTintColor, so
     * an earlier call would use the fields' initial values.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list, reshuffling it when shuffle is turned on. The
     * service's list is reshuffled only if it does not already have the same order as the
     * activity's. Then the icon is updated, PLAYLIST_MODE is written with commit, which writes
     * synchronously, and the toast is shown when one is given; the menu passes null for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toaster)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // After onServiceConnected both fields can point to one object that was just shuffled
            // above; hasSameOrder then holds and it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toaster != null && toaster.length() > 0)
            showToast(toaster);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in
     * primaryColor. OFF and any other value show the repeat drawable in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Unlike shuffle, the service's mode is set through setRepeatMode rather than on its playlist
     * object. The activity's list, the icon and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toaster)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toaster != null && toaster.length() > 0)
            showToast(toaster);
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when none is fully visible, for
     * example when one row is taller than the list. It also stores the playlist's player state and
     * current index in the activity-private preferences that refreshPlaylistView reads. Called
     * from onPause and before a refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = null;
        if (prefs != null)
        {
            prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", index);
                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Passed to StationNameResolver when the share text comes out empty; it is -1 unless changed.
     */
    int fallbackIndex = -1;

    /**
     * Reuses one Toast, so repeated toggles replace the shown text instead of queuing several
     * toasts.
     */
    final private void showToast(String message)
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

    private Toast toast = null;

    /**
     * Replaced by applyTintColor, which onCreate calls, unless no tint is given and the theme has
     * no toolbar_theme attribute.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * White means no explicit tint: primaryColor becomes the text color of the context themed with
     * toolbar_theme, or keeps its value if that attribute is missing. Any other color is used as
     * primary directly. The accent starts as primary and becomes ThemeUtils' inactive variant when
     * a toolbar theme exists. Play, pause, previous, next, the title and the times take primary;
     * the shuffle and repeat indicators take the accent.
     */
    private void applyTintColor(int configTint)
    {
        if (configTint == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context primaryId = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(primaryId);
            }
        }
        else
        {
            primaryColor = configTint;
        }

        // Derived from the final primary color, so an explicit tint and a theme-derived one both
        // get a matching accent.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context accentId = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getInactiveColor(accentId, primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    /**
     * The named file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the activity-private
     * file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The info dialog's view and contents (dialog 2). The fields are filled before showDialog(2)
     * and saved in the bundle, so the dialog can be rebuilt after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. It is set while the progress dialog (id 3) is pending
     * and saved as GettingTrackInfo, so onCreate can tell a fetch was interrupted.
     */
    AudioItem trackInfoItem;

    /**
     * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    Cancelable trackInfoLoader;
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose info request failed. It is written by the loader's onError
     * callback and saved as LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null URL other than lastBadHtml, so a stream is fetched until it fails once
     * and is skipped after that. A null URL is never fetched.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Handles the control bar. Play hands the service this playlist and asks it to play the
     * current index, or 0 with no playlist. Previous and next go to the service only while it
     * plays this list; otherwise they just move this list's current index and redraw the rows, so
     * the choice applies on the next play. Shuffle toggles between its two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    // setPlaylist comes first, so pressing play replaces whatever list the service
                    // held with this one before the play intent is handled.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio180313.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getString(R.string.Audio180313_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180313");
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio180313.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio180313.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio180313.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio180313.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The toggle reads the preference, not the playlist, so it always matches what the
                // icon and the menu show.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);
        getEventAction();
        getString(R.string.Audio180313_activity_title);
        AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180313");
    }

    /**
     * Moves this list's current index first, so the chosen row is kept even without a service.
     * With a service and an item at that row, it installs this list with resume off and sends a
     * play intent for the position. The same intent is used to bind when no connection exists yet;
     * otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);
        if (audioItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setShouldResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio180313.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
        startService(intent);

        // Cleared so that the next updateSeekBar refills the title from the service's now-playing
        // text.
        trackTitleView = null;
        if (!serviceBound)
        {
            bindingStarted = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Inflates the controls stub, wires the buttons, sets up the list and restores the dialog and
     * title state, then gets a playlist. When the manager is idle, expandable tracks start a LOAD
     * and fixed tracks are built directly from the resource arrays. When the manager is busy, the
     * playlist arrives later by broadcast and only the flags and spinner are restored. It ends by
     * routing volume keys to the music stream, showing the banner and applying the default colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio180313_activity_title);

        // setInflatedId(NO_ID) lets the inflated root keep whatever id its own layout gives it.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean pendingStationInfo = false;
        if (savedInstanceState != null)
        {
            // These keys must match the ones onSaveInstanceState writes exactly, including
            // LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A stored item means a fetch was interrupted; it also makes the load below pass an
            // age of 0.
            if (trackInfoItem != null)
                pendingStationInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistSync = false;

        // Skips starting another load while the manager is still loading or expanding;
        // PlaylistManagerReceiver adopts the playlist when that work reports back.
        if (!Audio180313_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable((Context)this
                    , R.array.Audio180313_track_types, R.array.Audio180313_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is one day in milliseconds; it becomes 0 when the info
                // dialog was open or its fetch was pending.
                loadPlaylist(!showingTrackInfo && !pendingStationInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // Fixed tracks need no manager: the playlist is built here with the saved modes
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio180313/playlist_555936_531164_180313";

                Playlist.PlaylistExpander trackExpander = expander
                        .withTracks(this, R.array.Audio180313_track_files, R.array.Audio180313_track_titles, R.array.Audio180313_track_descriptions, R.array.Audio180313_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the flags come from the bundle, so only a fresh start recomputes
            // them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable((Context)this
                        , R.array.Audio180313_track_types, R.array.Audio180313_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio180313_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // White makes applyTintColor take its colors from the toolbar theme.
        applyTintColor(Color.WHITE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state, the refresh flags and the title under the keys onCreate reads
     * back. The scroll offset is read from the dialog's scroll view only while the dialog is
     * showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Fills the managed dialogs before each showing. For id 2 it copies the stored fields into the
     * info layout, hides each heading, divider and text trio whose value is empty, and restores
     * the saved scroll offset. For id 3 it starts fetching info for trackInfoItem: live streams
     * use RemoteTrackInfoTask2 unless their URL already failed, asset tracks read tags through
     * AssetInfoTask, and other tracks through RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its content,
                            // when the full height is known.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose info request already failed is not asked again.
                    if (isNewBadHtml(item.url))
                    {
                        trackInfoItem = item;
                        RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2()
                        {
                            @Override
                            public void onTrackInfoLoaded(final TrackMetadata2 metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(final String url, final int code)
                            {
                                // This stream is not asked again; the info shows with empty
                                // metadata.
                                lastBadHtml = url;
                                showTrackInfo(item, TrackMetadata2.empty());
                            }
                        };

                        // The task is kept in trackInfoLoader so cancelling the progress dialog
                        // can stop it.
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.url});
                    }
                    else
                    {
                        // Opens the info dialog with the item's own title and description only.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    MetadataListener callback = new MetadataListener()
                    {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata metadata)
                        {
                            // The loader state is cleared at once, but the dialog swap is posted
                            // through handler so it happens on the main thread.
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // removeDialog rather than dismiss, so the next
                                        // showDialog(3) creates a fresh progress dialog and runs
                                        // onPrepareDialog again.
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        // Without tags no artist, album or year shows.
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoader = task;
                        try
                        {
                            String path = item.url;
                            String folder = (playlist != null ? playlist.folder : null);
                            // Asset paths are relative to the playlist's folder when it has one;
                            // for example folder sounds and URL track.ogg give sounds/track.ogg.
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            // openFd throws for missing or compressed assets; that path only
                            // closes the progress dialog, without showing info.
                            AssetFileDescriptor assetFD = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{assetFD});
                        }
                        catch (IOException exception)
                        {
                            exception.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so the progress dialog is closed at
                // once.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Used for live streams: posts to the main thread to replace the progress dialog with the info
     * dialog. When the metadata has a song title, it goes below the item title after a blank line.
     * The trackInfoShoutcast block lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are always cleared.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String CRLF = System.getProperty("line.separator");
                    String mp2 = null;
                    // The empty metadata is detected by reference against TrackMetadata2.empty();
                    // in that case the item's title is shown without the status block.
                    if (metadata == null || metadata == TrackMetadata2.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String metadataTitle = metadata.getSongTitle();
                        if (metadataTitle.length() > 0)
                            trackInfoTitle = item.title + CRLF + CRLF + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        mp2 = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + CRLF
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + CRLF
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + CRLF
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = (mp2 != null ? mp2 : "");
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // After an onError, lastBadHtml equals this URL, so the failure is logged
                    // under the invalid label.
                    if (isNewBadHtml(item.url))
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

    /**
     * Creates the two managed dialogs. Dialog 2 is an info dialog built around a fresh
     * audio_track_info view, kept in trackInfoView for onPrepareDialog. Dialog 3 is an
     * indeterminate progress dialog. OK or cancel on the info dialog ends showingTrackInfo, and
     * cancelling the progress dialog stops the running loader.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dlg = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dlg = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoLoader != null)
                    {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dlg = super.onCreateDialog(id);
            break;
        }

        return dlg;
    }

    /**
     * The item id carries the row index and the group id carries the action. Groups 11 and 12
     * download a cacheable item, with and without autoplay; 13 cancels a download and 19 deletes
     * the cached copy; 4 shares and 6 opens track info; 1 to 3 set a sound; 14 and 15 play the
     * row; 16 and 17 pause or stop it, and 18 rewinds it. Other groups, or an id of -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        boolean consumed = false;
        if (index != -1)
        {
            consumed = true;
            switch (item.getGroupId())
            {
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // With the cache service bound, the download starts directly;
                            // otherwise the same request goes to AudioCacheService as an intent,
                            // with the autoplay flag as an extra.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD"
                                        , null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventAction();
                            getString(R.string.Audio180313_activity_title);
                            AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180313");
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD"
                                        , null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev531164.app555936.AudioCache.action.DELETE"
                                    , null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Builds the same text that describeTrack gives for the share option,
                            // sent through a plain-text ACTION_SEND chooser.
                            String stationName = describeTrack(audioItem);
                            if (stationName.length() == 0)
                                stationName = getString(R.string.listening_to, StationNameResolver.resolve(this, fallbackIndex));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, stationName);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        // Only the item is stored here; onPrepareDialog for id 3 starts the actual
                        // fetch.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed)
                {
                    // If write-settings access is already there, the storage step follows at once;
                    // otherwise the settings screen comes first and onActivityResult continues.
                    if (canWriteSettings())
                        setSoundWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 14:
            case 15:
                {
                    playTrackAt(index);
                    getEventAction();
                    getString(R.string.Audio180313_activity_title);
                    AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180313");
                }
                break;
            case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // list; any other row is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio180313.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 0;
                    audioService.setShouldResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio180313.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean needResetAdapter = false;
                    // For the current track the player seeks to 0 and the cached progress is
                    // reset. For any other row only the cache's stored progress is reset, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needResetAdapter = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        needResetAdapter = true;
                    }
                    if (needResetAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                consumed = super.onContextItemSelected(item);
            }
        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Saves the scroll position every time the activity leaves the foreground, and clears
     * retainingInstance, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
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

    /**
     * Binds the player with a START intent unless it is already bound or binding, always binds the
     * cache service, and registers the three receivers if they are missing. onStop undoes each
     * step. The final updateSeekBar only has effect when the service is already bound; otherwise
     * onServiceConnected repeats it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted)
        {
            bindingStarted = true;
            String serviceAction = "com.mivorio.dev531164.app555936.audio.action.START";
            Intent intent = new Intent(serviceAction, null, Audio180313.this, AudioService.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, to match the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, statusIntentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, statusIntentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, statusIntentFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, stops blinking
     * with the time visible, and clears the cached view fields. Clearing seekBar also ends
     * progressUpdater's chain, since each tick checks it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio180313_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        unbindService(cacheConnection);
        cacheService = null;

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any track info fetch so its callback does not open dialogs for a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * When the activity comes back from stopped with an expandable playlist, refreshes the ad and
     * reloads: an EXPANDED status expands again from resources, and a SAVED one loads the file
     * with the one-day age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus state = Audio180313_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Runs once a second while playing, posted on the seek bar. Each run reads the position, and
     * it reposts itself only while the service still plays, so a pause or stop ends the chain.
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
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Keeps or removes the share and refresh items according to shareMenuEnabled and
     * needRefreshAction. refreshMenuItem is kept so showRefreshAction can swap in the spinner
     * later, and a spinner requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Stop goes to the service. Shuffle and repeat items set modes without a toast, and the repeat
     * items act only with a playlist. Refresh saves the list position and expands again. Share
     * builds text from the service when it is prepared, and from the current row otherwise. The
     * shuffle items leave handled false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio180313.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track)
        {
            PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            saveListPosition();
            expandPlaylist();
            getEventAction();
            getString(R.string.Audio180313_activity_title);
            AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180313");
            AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
            handled = true;
        }
        else if (id == R.id.share)
        {
            String stationName = "";

            // Example: prepared service, now-playing text X, and a current item that should share
            // its URL, giving listening_to(X), a space, then the URL. If the text equals no_track,
            // only the URL is shared.
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    stationName = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                boolean online = (currentItem != null && currentItem.shouldShareUrl());
                if (online)
                {
                    String source = currentItem.url;
                    if (stationName.length() > 0)
                        stationName += " ";
                    stationName += source;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                stationName = describeTrack(playlist.getCurrentItem());
            }
            if (stationName.length() == 0)
                stationName = getString(R.string.listening_to, StationNameResolver.resolve(this, fallbackIndex));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, stationName);
            startActivity(sendIntent);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries for the saved shuffle and repeat modes each time the menu opens,
     * so changes made with the on-screen buttons show there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuId;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    menuId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
