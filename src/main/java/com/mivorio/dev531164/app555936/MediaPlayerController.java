package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Wraps one MediaPlayer and follows its state, so that each call reaches the player only in a
 * state that allows it (a call in any other state is ignored instead of putting the player into
 * its error state).
 */
public class MediaPlayerController implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the loaded media allows at this moment. */
    public enum Capability {
        /** Playback is running and can be paused. */
        PAUSE,
        /** The media is prepared and has a known length (a live stream has none). */
        SEEK_TO
    }

    private enum State { IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR }

    private final MediaPlayer player;
    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    private final MediaPlayer.OnErrorListener errorListener;
    private State state = State.IDLE;

    MediaPlayerController(Context context, MediaPlayer.OnPreparedListener preparedListener,
                          MediaPlayer.OnCompletionListener completionListener,
                          MediaPlayer.OnErrorListener errorListener) {
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
        this.errorListener = errorListener;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while playing with the screen off.
        player.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    void setDataSource(AssetFileDescriptor afd) throws IOException {
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    void prepareAsync() {
        state = State.PREPARING;
        player.prepareAsync();
    }

    void start() {
        if (state == State.PREPARED || state == State.PAUSED || state == State.STARTED
                || state == State.COMPLETED) {
            player.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (isSupported(Capability.PAUSE)) {
            player.pause();
            state = State.PAUSED;
        }
    }

    void seekTo(int millis) {
        if (isSupported(Capability.SEEK_TO)) {
            player.seekTo(millis);
        }
    }

    void setVolume(float volume) {
        if (state != State.ERROR) {
            player.setVolume(volume, volume);
        }
    }

    /** Back to the idle state, ready for another data source. */
    void reset() {
        player.reset();
        state = State.IDLE;
    }

    void release() {
        player.release();
        state = State.IDLE;
    }

    boolean isSupported(Capability capability) {
        switch (capability) {
            case PAUSE:
                return state == State.STARTED;
            case SEEK_TO:
                return isPrepared() && player.getDuration() > 0;
            default:
                return false;
        }
    }

    /** The media is loaded, so position and duration are known. */
    boolean isPrepared() {
        return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                || state == State.COMPLETED;
    }

    /** Position in ms, or -1 while nothing is prepared. */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, or -1 while nothing is prepared or the media has no length. */
    int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = State.PREPARED;
        preparedListener.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // MediaPlayer reports a completion after an error it did not handle; that one is no end
        // of track.
        if (state != State.ERROR) {
            state = State.COMPLETED;
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = State.ERROR;
        return errorListener.onError(mp, what, extra);
    }
}
