/*
 * Closes dialog 3 and shows a toast saying track info is unavailable. The duration value 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
   final Audio180249 audio;

   TrackInfoUnavailableRunnable(Audio180249 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
