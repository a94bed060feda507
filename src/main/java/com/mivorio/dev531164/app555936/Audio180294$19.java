/*
 * Removes Audio180294's dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180294$19
  implements Runnable
{
  final Audio180294 this$0;

  Audio180294$19(Audio180294 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
