/*
 * Shows the track-info dialog for one item with only its title and description, leaving the other
 * fields blank, and records the event in analytics as an AssetFileDescriptor error. Unlike the
 * metadata listener, it calls prepareTrackInfo before setting the fields.
 */
package com.mivorio.dev531164.app555936;

final class Audio180248$18
  implements Runnable
{
  final Audio180248 audio;
  final AudioItem item;

  Audio180248$18(Audio180248 audio, AudioItem item)
  {
    this.audio = audio; 
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.bindTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
