/*
 * Fallback for when no metadata can be read. It shows the track-info dialog with only the item's
 * title and description and logs an analytics event naming the error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180294$18
  implements Runnable
{
  final Audio180294 this$0;
  final AudioItem val$item;

  Audio180294$18(Audio180294 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    // Here the dialog is prepared before the fields are filled, unlike the metadata listener,
    // which fills them first.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfo();
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
