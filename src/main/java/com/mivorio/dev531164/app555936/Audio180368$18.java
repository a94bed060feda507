/*
 * Fallback for one AudioItem: closes dialog 3, fills the track fields with only the item's title
 * and description and leaves the others empty, then marks the info ready, shows dialog 2 and logs
 * an AssetFileDescriptor error event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180368$18
  implements Runnable
{
  final Audio180368 this$0;
  final AudioItem val$a;

  Audio180368$18(Audio180368 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio180368.access$4900(this$0);
    Audio180368.access$5200(this$0);
    this$0.trackTitle = val$a.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackYear = "";
    this$0.trackDescription = val$a.description;
    Audio180368.access$4600(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
