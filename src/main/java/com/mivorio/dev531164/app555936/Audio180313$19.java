/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved; it is a
 * Runnable, so it can be posted to the UI thread.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180313$19 implements Runnable {
	private final Audio180313 audio;
	Audio180313$19(Audio180313 audio){
		this.audio = audio;
	}
	@Override
	public final void run() {
		
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
}
