/*
 * Ends a track-info wait on the owner screen. removeDialog discards the managed progress dialog so
 * a later showDialog builds a new one, and then the toast reports the failure.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

        /**
         * Closes dialog 3 and shows a long toast.
         */
        final class ShowNullTrackErrorRunnable
        implements Runnable
{
    ShowNullTrackErrorRunnable(Audio180233 activity) {
        owner = activity;
    }

    final Audio180233 owner;

    @Override
    public final void run() {
        owner.removeDialog(Audio180233.trackInfoProgressDialogId);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
