/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180323$19 implements Runnable {

	private final Audio180323 outer;

	Audio180323$19(Audio180323 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
