/*
 * Track-info callback bound to one Audio180368 and AudioItem; success hands both and the TrackInfo
 * to access$2900, error codes -3 and -1 store the message in trackInfoErrorMessage, and other
 * codes are ignored.
 */
package com.mivorio.dev531164.app555936;

final class Audio180368$16
  implements RemoteTrackInfoTask.LoadCallback
{
  final Audio180368 this$0;
  final AudioItem val$a;

  Audio180368$16(Audio180368 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    Audio180368.access$2900(this$0, val$a, trackInfo);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    switch (errorCode)
    {
    case -3:
    case -1:
      this$0.trackInfoErrorMessage = message;
      break;
    default:
      break;
    }
  }
}
