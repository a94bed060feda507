/*
 * Shows the track-info dialog when metadata could not be read, taking only title and description
 * from the item and setting the other fields to empty strings.
 */
package com.mivorio.dev531164.app555936;

final class Audio180336$18 implements Runnable {
   Audio180336$18(Audio180336 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio180336.access$4900(this.audio);
      Audio180336.access$5200(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio180336.access$4600(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      // The event label marks this error path, apart from the MediaMetadata label used when
      // metadata loads.
      AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

   final Audio180336 audio;
   final AudioItem item;
}
