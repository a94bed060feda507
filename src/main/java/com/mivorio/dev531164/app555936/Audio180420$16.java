/*
 * Hands the result of a remote track-info load for one audio item back to the activity. Success
 * shows the info, error codes -3 and -1 keep the message in lastBad7Html, and other codes are
 * ignored.
 */
package com.mivorio.dev531164.app555936;

final class Audio180420$16
  implements RemoteTrackInfoTask.LoadCallback
{
  final Audio180420 activity;
  final AudioItem item;
  
  Audio180420$16(Audio180420 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    activity.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onLoadError(String message, int code)
  {
    switch (code)
    {
    case -3: 
    case -1: 
      activity.lastBad7Html = message;
      break;
    default: 
      break;
    }
  }
}
