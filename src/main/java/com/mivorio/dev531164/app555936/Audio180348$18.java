/*
 * Fallback for one item that shows the same track-info dialog as the metadata path, but with only
 * the item's title and description filled and artist, album, year and shoutcast blanked, logging
 * an "Error (AssetFileDescriptor)" analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180348$18 implements Runnable {
   final Audio180348 activity;
   final AudioItem item;

   Audio180348$18(Audio180348 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio180348.access$4900(this.activity);
      Audio180348.access$5200(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio180348.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
