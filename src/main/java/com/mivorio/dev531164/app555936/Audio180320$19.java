/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180320$19
    implements Runnable {

  final Audio180320 audio;

  Audio180320$19(Audio180320 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
