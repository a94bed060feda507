/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast on the
 * activity.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio180358 activity;

    TrackInfoErrorToast(Audio180358 audio180358) {
        activity = audio180358;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
