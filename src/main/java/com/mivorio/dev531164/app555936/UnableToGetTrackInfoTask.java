/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as context.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    private final Audio180324 activity;

    UnableToGetTrackInfoTask(Audio180324 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
