/*
 * Callback for a track-info lookup. It removes dialog 3, fills the activity's track fields from
 * the item and the returned metadata, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180317$17
  implements MetadataListener
{
  final Audio180317 audio;
  final AudioItem item;

  Audio180317$17(Audio180317 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    Audio180317.access$4900(this.audio);
    this.audio.trackTitle = this.item.title;
    // Null metadata sets artist, album and year to empty strings, so values from an earlier track
    // are not shown.
    if (metadata != null)
    {
      this.audio.trackArtist = metadata.artist;
      this.audio.trackAlbum = metadata.album;
      this.audio.trackYear = metadata.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio180317.access$4600(this.audio);
    this.audio.showingTrackInfo = true;
    Audio180317.access$5200(this.audio);
    this.audio.showDialog(2);
    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
