/*
 * An AudioService that plays sounds, supplying its own action strings, player type, notification
 * id and empty lifecycle hooks. onStartCommand routes each incoming action to a handler.
 * handlePlay rewinds a sound that is already playing before the inherited play path runs.
 * onPrepared marks playback Playing, sets the notification text and starts the player. Binding
 * hands out a ServiceBinder wrapping this service.
 */
package com.mivorio.dev531164.app555936;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev531164.app555936.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev531164.app555936.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev531164.app555936.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev531164.app555936.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev531164.app555936.soundboard.action.REWIND";
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    protected final void onServiceReset() {
    }

    @Override
    protected final void onUrlSet(String url) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onTrackProgress(String id, long position) { }

    @Override
    final void handlePlay(Intent intent) {
        // restart the sound from the beginning if it is already playing
        if (this.status == PlaybackState.Playing &&
            this.player != null &&
            this.player.isSupported(MediaPlayerController.Capability.SEEK_TO)) this.player.seekTo(0);

        // The rewind to 0 runs before super.handlePlay, and only when status is Playing and the
        // player reports SEEK_TO support; otherwise only the inherited play path runs.
        super.handlePlay(intent);
    }

    @Override
    final void updateState() {
        // Focus is requested only when it is not already Focused and a manager exists. A refused
        // request leaves focusState unchanged, so the next call tries again.
        if (this.focusState != AudioFocus.Focused && this.focusManager != null && this.focusManager.requestFocus(3)) {
            this.focusState = AudioFocus.Focused;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);

        // For example, a now-playing text of Bell becomes Bell followed by the playing string in
        // parentheses.
        setNotificationText(this.getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Actions are matched against literal strings. URL, PAUSE_IF_PLAYING and
            // PLAY_IF_PAUSED have no getter here, and SKIP is what getNextAction returns. Unknown
            // actions and a null intent do nothing.
            if ("com.mivorio.dev531164.app555936.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("com.mivorio.dev531164.app555936.soundboard.action.PAUSE".equals(action)) {
                handlePause(true);
            } else if ("com.mivorio.dev531164.app555936.soundboard.action.SKIP".equals(action)) {
                handleSkip();
            } else if ("com.mivorio.dev531164.app555936.soundboard.action.STOP".equals(action)) {
                handleStop();
            } else if ("com.mivorio.dev531164.app555936.soundboard.action.REWIND".equals(action)) {
                handleRewind();
            } else if ("com.mivorio.dev531164.app555936.soundboard.action.URL".equals(action)) {
                handleSetUrl(intent);
            } else if ("com.mivorio.dev531164.app555936.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev531164.app555936.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // 2 is Service.START_NOT_STICKY: once the process is killed, the system does not restart
        // the service unless commands are still pending.
        return 2;
    }
}
