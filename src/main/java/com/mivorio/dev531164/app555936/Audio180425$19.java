/*
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180425$19 implements Runnable {
    final Audio180425 this$0;

    Audio180425$19(Audio180425 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
