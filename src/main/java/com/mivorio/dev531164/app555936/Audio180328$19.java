/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got, leaving the
 * track-info fields unchanged.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180328$19 implements Runnable {
    Audio180328$19(final Audio180328 activity) {
        super();
        this.activity = activity;
    }

    final Audio180328 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
