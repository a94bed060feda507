/*
 * Removes dialog 3 and tells the user with a toast that track info is unavailable.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

final class Audio180420$19
  implements Runnable
{
  final Audio180420 activity;
  
  Audio180420$19(Audio180420 audio)
  {
    activity = audio;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
