/*
 * Calls removeDialog(3) on the owning Audio180349, then shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180349$19 implements Runnable {
Audio180349$19(Audio180349 audio) {
    this$0 = audio;
}

@Override
public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
final Audio180349 this$0;
}
