/*
 * Passes track-info results for one AudioItem back to Audio180336: loaded metadata goes to
 * access$2900 with the item, and only error codes -3 and -1 keep the message.
 */
package com.mivorio.dev531164.app555936;

final class Audio180336$16 implements TrackInfoDownloader.DownloadListener2 {
   Audio180336$16(Audio180336 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackMetadata2 metadata) {
      Audio180336.access$2900(this.audio, this.item, metadata);
   }

   @Override
   public final void onLoadError(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.audio.trackInfoErrorMessage = message;
         break;
      default:
         break;
      }
   }

   final Audio180336 audio;
   final AudioItem item;
}
