/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180317$19
  implements Runnable
{
  final Audio180317 audio;

  Audio180317$19(Audio180317 audio)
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
