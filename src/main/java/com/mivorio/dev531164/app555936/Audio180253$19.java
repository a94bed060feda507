/*
 * Runnable that removes dialog 3 of this$0 and shows the unable_to_get_track_info string as a
 * toast with duration value 1.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180253$19 implements Runnable {
    final Audio180253      this$0;

    Audio180253$19(Audio180253 audio180253) {
        this$0 = audio180253;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
