package com.mivorio.dev531164.app555936;

import android.widget.Toast;

// Tells the user that track info could not be retrieved
final class TrackInfoErrorToast implements Runnable {
	final Audio180357 owner;

	TrackInfoErrorToast(final Audio180357 owner) {
		this.owner = owner;
	}

	@Override
	final public void run() {
		// Dialog 3 is dismissed here as well, as in the other track-info paths.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
