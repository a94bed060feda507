/*
 * Removes dialog 3 on the owning Audio180292 and shows a toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180292$19
        implements Runnable
{
    final Audio180292 this$0;

    Audio180292$19(Audio180292 audio180292)
    {
        this$0 = audio180292;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 matches Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
