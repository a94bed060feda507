/*
 * Dismisses dialog 3 on the activity and shows a long toast saying that the track info could not
 * be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

/**
 * Notify user that track info is unavailable.
 * 
 */
final class TrackInfoFailureRunnable implements Runnable {
	final Audio180352 activity;

	TrackInfoFailureRunnable(Audio180352 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
