/*
 * When metadata loads, closes dialog 3, ends the track-info request, fills the track fields on the
 * Audio180366 instance from the captured AudioItem and the metadata, then shows dialog 2 and
 * records an analytics event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180366$17 implements MetadataListener {
  
   final Audio180366 this$0;

   
   final AudioItem val$a;
   
   Audio180366$17(Audio180366 audio, AudioItem item) {
      this.this$0 = audio;
      val$a = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.this$0.removeDialog(3);
      this.this$0.finishTrackInfoRequest();
      this.this$0.trackTitle = val$a.title;
      // Null metadata blanks artist, album and year, so no values from an earlier track remain.
      if (metadata != null) {
         this.this$0.trackArtist = metadata.artist;
         this.this$0.trackAlbum = metadata.album;
         this.this$0.trackYear = metadata.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }
      
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = val$a.description;
      
      
      // Every field is set before updateTrackInfoDialog so the dialog shows this track's values.
      this.this$0.updateTrackInfoDialog();
      this.this$0.showingTrackInfo = true;
      this.this$0.clearTrackInfoTask();
      this.this$0.showDialog(2);
      Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
