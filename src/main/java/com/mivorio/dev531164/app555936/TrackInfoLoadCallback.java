/*
 * Forwards the result of a track info download to Audio180249. On success it passes the item and
 * the metadata to showTrackInfo. On error, only codes -1 and -3 store the message in lastBadHtml,
 * and every other code does nothing.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoLoadCallback implements DownloadListener2 {
   final Audio180249 audio;
   final AudioItem item;

   TrackInfoLoadCallback(Audio180249 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackMetadata2 metadata) {
      Audio180249.showTrackInfo(this.audio, this.item, metadata);
   }

   @Override
   public final void onLoadError(String message, int code) {
      switch(code) {
      case -1:
      case -3:
         this.audio.lastBadHtml = message;
      default:
      }
   }
}
