/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast when track info
 * cannot be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180245$19
  implements Runnable
{
  final Audio180245 audio;

  Audio180245$19(Audio180245 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
