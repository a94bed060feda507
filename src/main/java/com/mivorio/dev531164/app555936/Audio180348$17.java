/*
 * Metadata callback for one item that fills the activity's track-info fields from the item's title
 * and description and the retrieved metadata, then sets showingTrackInfo, shows dialog 2 and logs
 * a "MediaMetadata" analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180348$17 implements MetadataListener {
   final Audio180348 activity;
   final AudioItem item;

   Audio180348$17(Audio180348 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataRetrieved(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      Audio180348.access$4900(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // Null metadata blanks artist, album and year instead of keeping values from an earlier
      // track.
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio180348.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      Audio180348.access$5200(this.activity);
      this.activity.showDialog(2);
      AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
