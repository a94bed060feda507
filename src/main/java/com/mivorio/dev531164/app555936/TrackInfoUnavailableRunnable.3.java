/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {

    final Audio180351 audio;

    TrackInfoUnavailableRunnable(Audio180351 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
