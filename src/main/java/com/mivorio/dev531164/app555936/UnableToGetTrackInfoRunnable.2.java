/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audio180295 owner;

	UnableToGetTrackInfoRunnable(Audio180295 target) {
		this.owner = target;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
