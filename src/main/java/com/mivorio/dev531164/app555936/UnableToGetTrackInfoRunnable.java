/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio180240 audio;

    UnableToGetTrackInfoRunnable(final Audio180240 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
