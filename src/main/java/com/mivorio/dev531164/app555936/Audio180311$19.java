/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180311$19 implements Runnable {
    final Audio180311 audio;

    Audio180311$19(Audio180311 mediaplayer) {
        audio = mediaplayer;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
