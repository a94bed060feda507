/*
 * Closes dialog 3 and shows a toast that track info could not be obtained, leaving the activity's
 * track-info fields untouched.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180348$19 implements Runnable {
   final Audio180348 activity;

   Audio180348$19(Audio180348 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
