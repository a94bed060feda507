/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180247$19 implements Runnable {
    final Audio180247 audio;
	
    Audio180247$19(Audio180247 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
