package com.mivorio.dev531164.app555936;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over (setPlaylist, then a PLAY intent with TRACK_INDEX), one
 * track at a time, and moves on at the end of each track as the playlist's shuffle and repeat
 * modes say. Screens bind to it for the direct calls and send the actions of get*Action() with
 * startService; every change goes out as a broadcast inside the app.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Broadcast as its name() in STATE_CHANGED; screens read it back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    static final String ACTION_START = "com.mivorio.dev531164.app555936.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.dev531164.app555936.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev531164.app555936.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev531164.app555936.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev531164.app555936.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.dev531164.app555936.audio.action.PREVIOUS";
    static final String ACTION_REWIND = "com.mivorio.dev531164.app555936.audio.action.REWIND";

    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev531164.app555936.extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev531164.app555936.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.mivorio.dev531164.app555936.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev531164.app555936.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "playback";
    /** Volume while another app holds the focus but lets us play quietly. */
    private static final float DUCK_VOLUME = 0.1f;

    /** 0 for the screens' player; sent back in every STATE_CHANGED as PLAYER_TYPE. */
    int playerType;

    PlaybackState status = PlaybackState.Stopped;
    MediaPlayerController player;
    AudioFocus focusState = AudioFocus.NoFocusNoDuck;
    FocusManager focusManager;

    private Playlist playlist;
    /** The track loaded in the player; null when a bare URL is loaded or nothing is. */
    private AudioItem currentItem;
    /** The URL loaded in the player, or null. */
    private String url;
    private boolean streaming;
    /** Resume when the audio focus comes back; screens clear it before each command. */
    private boolean shouldResume;
    private String notificationText = "";
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new FocusManager(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                handlePause(true);
            } else if (getStopAction().equals(action)) {
                handleStop();
            } else if (getNextAction().equals(action)) {
                handleSkip();
            } else if (getPreviousAction().equals(action)) {
                handlePrevious();
            } else if (getRewindAction().equals(action)) {
                handleRewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseWifiLock();
        focusManager.abandonFocus();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Back to the start of the loaded track. */
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    int getPlayerType() {
        return playerType;
    }

    int getNotificationId() {
        return 1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list without touching what plays; the next PLAY picks its track from it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    /** The loaded track, or the empty item when none is. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getState() {
        return status;
    }

    public boolean isPlaying() {
        return status == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return status == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return status == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a file on the device. */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    public int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (player != null && player.isSupported(MediaPlayerController.Capability.SEEK_TO)) {
            player.seekTo(millis);
            onTrackProgress(url, millis);
        }
    }

    /** The title of the loaded track (for a bare URL its file name), or "" when none is loaded. */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        if (url != null) {
            String name = Uri.parse(url).getLastPathSegment();
            return name != null ? name : url;
        }
        return "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Data (a URL) in the intent plays that URL; otherwise TRACK_INDEX picks the playlist's track,
     * falling back to its current one. The track already loaded resumes if paused and goes on if
     * playing; any other track starts from the beginning.
     */
    void handlePlay(Intent intent) {
        String dataUrl = intent != null ? intent.getDataString() : null;
        if (dataUrl != null) {
            if (status == PlaybackState.Stopped || currentItem != null || !dataUrl.equals(url)) {
                load(dataUrl, null);
                return;
            }
        } else if (playlist != null) {
            int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
            if (!playlist.isValidIndex(index)) {
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
            }
            AudioItem item = playlist.getItem(index);
            if (item == null) {
                return;
            }
            playlist.setCurrentIndex(index);
            if (status == PlaybackState.Stopped || !AudioItem.sameTrack(item, currentItem)) {
                load(item.url, item);
                return;
            }
        } else if (url == null) {
            return;
        } else if (status == PlaybackState.Stopped) {
            load(url, currentItem);
            return;
        }
        if (status == PlaybackState.Paused) {
            if (player.isPrepared()) {
                setPlaybackState(PlaybackState.Playing);
                startPlayer();
            } else {
                // Paused while still preparing: onPrepared starts it.
                setPlaybackState(PlaybackState.Preparing);
            }
        }
    }

    /** fromUser: a pause the user asked for is never undone by a returning audio focus. */
    void handlePause(boolean fromUser) {
        if (status == PlaybackState.Playing || status == PlaybackState.Preparing) {
            player.pause();
            shouldResume = !fromUser;
            setPlaybackState(PlaybackState.Paused);
            onTrackProgress(url, Math.max(getPosition(), 0));
        }
    }

    void pauseIfPlaying() {
        if (status == PlaybackState.Playing) {
            handlePause(false);
        }
    }

    /** Resumes only a pause that was not the user's. */
    void playIfPaused(Intent intent) {
        if (status == PlaybackState.Paused && shouldResume) {
            handlePlay(intent);
        }
    }

    /** Next track, at the user's request. */
    void handleSkip() {
        if (playlist != null && playlist.size() > 0) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrentItem();
        }
    }

    void handlePrevious() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrentItem();
        }
    }

    void handleRewind() {
        seekTo(0);
    }

    /** Stops and releases the player; the track stays current, so a later PLAY starts it again. */
    void handleStop() {
        if (status != PlaybackState.Stopped) {
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            focusManager.abandonFocus();
            focusState = AudioFocus.NoFocusNoDuck;
            onServiceReset();
        }
    }

    /** Plays the intent's data URL from the beginning, even if it is loaded already. */
    void handleSetUrl(Intent intent) {
        String dataUrl = intent.getDataString();
        if (dataUrl != null) {
            load(dataUrl, null);
        }
    }

    /** Asks for the audio focus if not held, then sets the volume the focus allows. */
    void updateState() {
        if (focusState != AudioFocus.Focused && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = AudioFocus.Focused;
        }
        applyVolume();
    }

    void startPlayer() {
        updateState();
        player.start();
    }

    void setPlaybackState(PlaybackState state) {
        status = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        broadcast(intent);
        if (state == PlaybackState.Playing) {
            onPlaybackStarted();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
    }

    /** Shows the text in the service's notification. */
    void setNotificationText(String text) {
        notificationText = text;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(getNotificationId(), buildNotification());
    }

    /** Hook: the player was released and the service no longer needs to run. */
    protected void onServiceReset() {
        stopForeground(true);
        stopSelf();
    }

    /** Hook: a new URL is loading. */
    protected void onUrlSet(String url) {
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    /** Hook: playback runs; the service keeps running in the foreground, with the network awake for a stream. */
    protected void onPlaybackStarted() {
        startForeground(getNotificationId(), buildNotification());
        if (streaming) {
            acquireWifiLock();
        }
    }

    protected void onPlaybackPaused() {
        stopForeground(false);
        releaseWifiLock();
    }

    protected void onPlaybackStopped() {
        releaseWifiLock();
    }

    /** Hook: the position of the track at url moved (a seek or a pause). */
    protected void onTrackProgress(String url, long position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, (int) position);
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pause or stop while preparing keeps the prepared track from starting.
        if (status == PlaybackState.Preparing) {
            setNotificationText(getNowPlayingText());
            setPlaybackState(PlaybackState.Playing);
            startPlayer();
        }
    }

    /** End of track: the next one as the playlist's repeat and shuffle modes say, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioItem next = null;
        if (playlist != null && currentItem != null) {
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
            next = playlist.getCurrentItem();
        }
        if (next != null) {
            load(next.url, next);
        } else {
            handleStop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            load(item.url, item);
        }
    }

    /** Loads url (the track item, or a bare URL when item is null) and starts it once prepared. */
    private void load(String url, AudioItem item) {
        if (player == null) {
            player = new MediaPlayerController(this, this, this, this);
        } else {
            player.reset();
        }
        this.url = url;
        currentItem = item;
        // A track downloaded into the offline cache plays from its file there.
        File cached = item != null && item.isDownloadable() ? new File(new AudioCacheMap().generatePath(url)) : null;
        boolean offline = cached != null && cached.exists();
        streaming = !offline && (item == null || !item.isAsset()) && url != null
                && (url.startsWith("http://") || url.startsWith("https://"));
        setPlaybackState(PlaybackState.Preparing);
        onUrlSet(url);
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
        try {
            if (item != null && item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor afd = getAssets().openFd(folder != null ? folder + "/" + url : url);
                player.setDataSource(afd);
                afd.close();
            } else {
                player.setDataSource(this, offline ? Uri.fromFile(cached) : Uri.parse(url));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The track cannot play: the service stops, then tells why, which the screens show after Stopped. */
    private void fail() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getNowPlayingText()));
        broadcast(intent);
        onServiceReset();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void onFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = AudioFocus.Focused;
            applyVolume();
            playIfPaused(currentItem == null && url != null ? new Intent().setData(Uri.parse(url)) : null);
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = AudioFocus.NoFocusCanDuck;
            applyVolume();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            focusState = AudioFocus.NoFocusNoDuck;
            pauseIfPlaying();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
            focusState = AudioFocus.NoFocusNoDuck;
            handlePause(true);
        }
    }

    private void applyVolume() {
        if (player != null) {
            player.setVolume(focusState == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
        }
    }

    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(status == PlaybackState.Playing);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** Holds the audio focus for the service and reports its changes. */
    static class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        private final AudioService service;
        private final AudioManager audioManager;

        FocusManager(AudioService service) {
            this.service = service;
            audioManager = (AudioManager) service.getSystemService(AUDIO_SERVICE);
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            service.onFocusChange(focusChange);
        }
    }
}
