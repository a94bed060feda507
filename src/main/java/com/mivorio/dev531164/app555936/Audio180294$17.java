/*
 * Fills Audio180294's track-info fields once metadata arrives, then shows the track-info dialog
 * and logs an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180294$17
  implements MetadataListener
{
  final Audio180294 this$0;
  final AudioItem val$item;

  Audio180294$17(Audio180294 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.this$0.removeDialog(3);
    // The fields are cleared before being refilled, so nothing from an earlier track survives; a
    // null metadata gives empty artist, album and year.
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (metadata != null)
    {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfo();
    // The loaded flag is set before the dialog is prepared and shown.
    this.this$0.trackInfoLoaded = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
