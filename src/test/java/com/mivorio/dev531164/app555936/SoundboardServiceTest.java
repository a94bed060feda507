/*
 * Checks that SoundboardService plays a sound URI on a play command, and that a second play
 * command restarts it from zero rather than continuing. ShadowMediaPlayer is given a 5000 ms sound
 * that prepares without delay. Idling the paused main looper advances simulated time, so the
 * playback position tracks the idled milliseconds.
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    @Test
    public void playPlaysTheSoundAndPlayAgainRestartsIt() {
        Application app = RuntimeEnvironment.getApplication();
        Uri sound = Uri.parse("file:///sounds/bell.ogg");
        // MediaInfo(5000, 0) gives a duration of 5000 ms and a preparation delay of 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        Intent play = new Intent(service.getPlayAction(), sound, app, SoundboardService.class);

        service.onStartCommand(play, 0, 1);
        idle(1500);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // 1500 ms of idling yields position 1500.
        assertEquals(1500, service.getPosition());

        service.onStartCommand(play, 0, 2);
        idle(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPosition());
        // Starting from 0, 6000 ms runs past the 5000 ms end, so playback completes and the state
        // becomes Stopped.
        idle(6000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    private static void idle(long millis) {
        // idleFor moves the looper clock forward and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
