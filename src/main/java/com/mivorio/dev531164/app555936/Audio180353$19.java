/*
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable, leaving all
 * track-info fields untouched.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180353$19 implements Runnable {
    final Audio180353 owner;

    Audio180353$19(Audio180353 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
