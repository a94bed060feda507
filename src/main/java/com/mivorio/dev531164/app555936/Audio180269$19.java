/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180269$19
    implements Runnable
{

    Audio180269$19(Audio180269 audio180269)
    {
        activity = audio180269;
    }

    final Audio180269 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
