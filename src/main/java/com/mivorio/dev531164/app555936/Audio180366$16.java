/*
 * Passes a loaded TrackInfo, together with its captured AudioItem, to showTrackInfo on the
 * Audio180366 instance; for error -1 or 0xfffffffd it keeps the returned html in
 * lastBadTrackInfoHtml and ignores other error codes.
 */
package com.mivorio.dev531164.app555936;

final class Audio180366$16 implements RemoteTrackInfoTask.LoadCallback {
  
   final Audio180366 this$0;
  
   final AudioItem val$a;
   
   Audio180366$16(Audio180366 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      this$0.showTrackInfo(this.val$a, trackInfo);
   }

   @Override
   public final void onTrackInfoError(String html, int error) {
      switch (error) {
         case -1:
         case 0xfffffffd:
            this$0.lastBadTrackInfoHtml = html;
         default:
            break;
      }
   }
}
