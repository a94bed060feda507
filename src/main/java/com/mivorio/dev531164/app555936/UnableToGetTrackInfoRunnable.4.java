/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * Audio180314 instance as the Context.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio180314 outer;

	UnableToGetTrackInfoRunnable(Audio180314 audio180314) {
		outer = audio180314;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast
				.makeText(outer, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
