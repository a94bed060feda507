/*
 * Closes dialog 3, then shows dialog 2 with only the captured item's title and description, every
 * other track field blanked, and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180366$18 implements Runnable {
   final Audio180366 this$0;
   final AudioItem val$a;
   
   Audio180366$18(Audio180366 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this$0.removeDialog(3);
      this$0.finishTrackInfoRequest();
      this$0.clearTrackInfoTask();
      // Each field is reset so nothing from a previous track shows in the dialog.
      this$0.trackTitle = val$a.title;
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
      this$0.trackShoutcast = "";
      this$0.trackDescription = val$a.description;
      
      this$0.updateTrackInfoDialog();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
      Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
