/*
 * Handles metadata loaded for one AudioItem by filling Audio180336's track-info fields, removing
 * dialog 3, showing dialog 2 and then logging an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180336$17 implements MetadataListener {
   Audio180336$17(Audio180336 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      Audio180336.access$4900(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // Null metadata still shows the dialog, with artist, album and year set to empty strings;
      // title and description always come from the item.
      if (metadata != null) {
         this.audio.trackInfoArtist = metadata.artist;
         this.audio.trackInfoAlbum = metadata.album;
         this.audio.trackInfoYear = metadata.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio180336.access$4600(this.audio);
      this.audio.showingTrackInfo = true;
      Audio180336.access$5200(this.audio);
      this.audio.showDialog(2);
      AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
   }

   final Audio180336 audio;
   final AudioItem item;
}
