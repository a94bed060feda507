/*
 * Removes the activity's dialog with ID 3 and then shows a long toast using the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	
	final Audio180266 activity;
	
	UnableToGetInfoRunnable(Audio180266 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		
		// Dismiss the progress dialog
		activity.removeDialog(3);
		
		// Tell the user
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
