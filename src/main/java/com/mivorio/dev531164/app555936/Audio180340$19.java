/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, without opening
 * the track-info dialog.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180340$19 implements Runnable {
    final Audio180340 audio;
    
    Audio180340$19(final Audio180340 audio) {
        this.audio = audio;
    }
    
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
