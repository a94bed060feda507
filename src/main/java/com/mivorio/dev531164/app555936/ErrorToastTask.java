/*
 * Runnable that removes dialog 3 on the owning Audio180354 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {

    final Audio180354 owner;

    ErrorToastTask(Audio180354 inst) {
        owner = inst;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
