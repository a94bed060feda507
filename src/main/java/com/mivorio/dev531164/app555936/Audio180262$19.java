package com.mivorio.dev531164.app555936;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be read.
final class Audio180262$19 implements Runnable {

    final Audio180262 owner;

    Audio180262$19(Audio180262 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // The track info fields and dialog 2 are left untouched here. Only the toast reports the
        // failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
