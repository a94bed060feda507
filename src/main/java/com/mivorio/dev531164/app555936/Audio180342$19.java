/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string over the activity.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180342$19 implements Runnable {
    final Audio180342 activity;
    
    Audio180342$19(Audio180342 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
