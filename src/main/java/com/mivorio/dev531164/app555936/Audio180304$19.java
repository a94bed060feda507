/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180304$19 implements Runnable {

    final Audio180304 owner;

    Audio180304$19(final Audio180304 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
