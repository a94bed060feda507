/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * LENGTH_LONG.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180336$19 implements Runnable {
   Audio180336$19(Audio180336 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio180336 audio;
}
