/*
 * Removes dialog 3 and shows a toast saying track info could not be retrieved; the 1 passed to
 * makeText is Toast.LENGTH_LONG.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180290$19 implements Runnable
{
    final Audio180290 audio180290;
    
    Audio180290$19(final Audio180290 audio180290) {
        this.audio180290 = audio180290;
    }
    
    @Override
    public final void run() {
        this.audio180290.removeDialog(3);
        Toast.makeText(this.audio180290, R.string.unable_to_get_track_info, 1).show();
    }
}
