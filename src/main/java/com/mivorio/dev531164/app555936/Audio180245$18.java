/*
 * Fallback that shows the track-info dialog with only the item's title and description, leaves the
 * artist, album, year and shoutcast fields empty, and logs the error case as an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180245$18
  implements Runnable
{
  final Audio180245 audio;
  final AudioItem item;

  Audio180245$18(Audio180245 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio180245.clearTrackInfo(this.audio);
    // This refresh runs before the new fields are set and before showingTrackInfo becomes true.
    Audio180245.refreshTrackInfoDialog(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio180245.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
