/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180315$19 implements Runnable {
	final Audio180315 this$0;
	
	Audio180315$19(final Audio180315 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog (3);
		Toast.makeText (this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
