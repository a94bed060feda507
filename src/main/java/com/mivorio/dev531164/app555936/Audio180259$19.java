/*
 * Removes dialog 3 on the owner and tells the user that track info could not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180259$19
    implements Runnable
{

    final Audio180259 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio180259$19(Audio180259 audio180259)
    {
        owner = audio180259;
    }
}
