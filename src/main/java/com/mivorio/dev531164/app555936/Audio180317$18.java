/*
 * Fallback run after an error. It removes dialog 3, shows dialog 2 with only the item's title and
 * description, blanks every other track field, and logs an analytics event labelled as an error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180317$18
  implements Runnable
{
  final Audio180317 audio;
  final AudioItem item;

  Audio180317$18(Audio180317 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio180317.access$4900(this.audio);
    Audio180317.access$5200(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio180317.access$4600(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
