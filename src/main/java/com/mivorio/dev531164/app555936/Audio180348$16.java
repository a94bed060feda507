/*
 * Download listener for one item that hands the downloaded metadata and the item to the activity
 * through access$2900, and keeps the returned HTML in lastBadHtml for error codes -3 and -1 only.
 */
package com.mivorio.dev531164.app555936;

final class Audio180348$16 implements RemoteTrackInfoTask2.DownloadListener2 {
   final Audio180348 activity;
   final AudioItem item;

   Audio180348$16(Audio180348 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataDownloaded(TrackMetadata2 metadata) {
      Audio180348.access$2900(this.activity, this.item, metadata);
   }

   @Override
   public final void onDownloadError(String html, int errorCode) {
      switch(errorCode) {
      case -3:
      case -1:
         this.activity.lastBadHtml = html;
         return;
      default:
      }
   }
}
