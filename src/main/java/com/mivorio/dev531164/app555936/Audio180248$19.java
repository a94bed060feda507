/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180248$19
  implements Runnable
{
  final Audio180248 audio;

  Audio180248$19(Audio180248 audio)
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
