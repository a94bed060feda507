/*
 * For one AudioItem, closes dialog 3, fills the activity's track fields from the item's title and
 * description and from the loaded metadata, marks the info ready, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180368$17
  implements MetadataListener
{
  final Audio180368 this$0;
  final AudioItem val$a;

  Audio180368$17(Audio180368 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this$0.removeDialog(3);
    Audio180368.access$4900(this$0);
    this$0.trackTitle = val$a.title;
    if (metadata != null)
    {
      this$0.trackArtist = metadata.artist;
      this$0.trackAlbum = metadata.album;
      this$0.trackGenre = metadata.genre;
    }
    else
    {
      // With no metadata the fields are blanked, so values left over from an earlier track are not
      // shown.
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackYear = "";
    this$0.trackDescription = val$a.description;
    Audio180368.access$4600(this$0);
    this$0.trackInfoReady = true;
    Audio180368.access$5200(this$0);
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
