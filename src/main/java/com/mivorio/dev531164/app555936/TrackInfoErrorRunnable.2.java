/*
 * Dismisses dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio180252 activity;

    TrackInfoErrorRunnable(Audio180252 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
