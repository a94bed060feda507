/*
 * Removes dialog 3 from the given Audio180326 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180326$19 implements Runnable {

	final Audio180326 audio;

	Audio180326$19(Audio180326 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
