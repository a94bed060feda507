package com.mivorio.dev531164.app555936;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
final class Audio180334$19 implements Runnable {

    final Audio180334 outer;

    Audio180334$19(final Audio180334 outer)
    {
        super();
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
