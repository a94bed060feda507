/*
 * Fills the track info dialog from media metadata and shows dialog 2. The item supplies the title
 * and description. The metadata supplies the artist, album and year, which are set to empty
 * strings when the metadata is null, and shoutcast is always blank. Dialog 3 is closed first,
 * prepareTrackInfoDialog runs only after the fields and views are refreshed, and an analytics
 * event records MediaMetadata as the source.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoMetadataListener implements MetadataListener {
   final Audio180249 audio;
   final AudioItem item;

   TrackInfoMetadataListener(Audio180249 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      Audio180249.resetTrackInfoState(this.audio);
      this.audio.trackTitle = this.item.title;
      if(metadata != null) {
         this.audio.trackArtist = metadata.artist;
         this.audio.trackAlbum = metadata.album;
         this.audio.trackYear = metadata.year;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }

      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      Audio180249.refreshTrackInfoViews(this.audio);
      this.audio.showingTrackInfo = true;
      Audio180249.prepareTrackInfoDialog(this.audio);
      this.audio.showDialog(2);
      Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
