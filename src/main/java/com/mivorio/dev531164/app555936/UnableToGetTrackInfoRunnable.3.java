/*
 * A Runnable that removes the owner's dialog and then shows a long toast using the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	UnableToGetTrackInfoRunnable(Audio180307 activeActivity) {
		owner = activeActivity;
	}

	@Override
	public final void run() { 
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio180307 owner;
}
