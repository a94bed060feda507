/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180303$19 implements Runnable {
	
	final Audio180303 this$0;
	
	Audio180303$19(Audio180303 audio180303) {
		super();
		this.this$0 = audio180303;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
