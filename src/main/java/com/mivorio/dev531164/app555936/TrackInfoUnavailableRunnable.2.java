package com.mivorio.dev531164.app555936;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be obtained.
 */
final class TrackInfoUnavailableRunnable implements Runnable {
		final Audio180316 owner;


		TrackInfoUnavailableRunnable(Audio180316 owner) {
				this.owner = owner;
		}


		@Override
		public final void run() {
				// Dialog 3 is removed before the toast appears.
				owner.removeDialog(3);
				Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
