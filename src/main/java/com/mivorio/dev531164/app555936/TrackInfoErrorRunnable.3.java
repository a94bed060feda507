package com.mivorio.dev531164.app555936;

import android.widget.Toast;

/**
 * An object to handle the case where there's a critical error that prevents
 * attempts to get track info.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio180257 owner;

	/**
	 * Creates a new track info listener.
	 */
	TrackInfoErrorRunnable(Audio180257 owner) {
		this.owner = owner;
	}

	/**
	 * Called when a critical error occurs trying to get track info.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed and no info dialog is shown, only a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
