/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Audio180366 instance as the toast's context.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180366$19 implements Runnable {
   final Audio180366 this$0;
   
   Audio180366$19(Audio180366 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
