/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained, leaving the track
 * info fields untouched.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180350$19 implements Runnable {
    final Audio180350 this$0;

    Audio180350$19(Audio180350 audio180350) {
        this.this$0 = audio180350;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
