/*
 * Removes dialog 3 and tells the user in a toast that track info could not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180260$19
implements Runnable
{

    Audio180260$19(Audio180260 audio180260)
    {
        audio = audio180260;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio180260 audio;
}
