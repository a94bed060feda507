/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
	final Audio180267 owner;
	
	TrackInfoToastRunnable(final Audio180267 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
