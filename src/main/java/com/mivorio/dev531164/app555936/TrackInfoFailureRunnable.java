/*
 * Fills the track info dialog from the item alone when reading the track's asset fails. It closes
 * dialog 3, resets and prepares the track info state, sets the item's title and description, and
 * blanks artist, album, year and shoutcast. It then refreshes the views, sets showingTrackInfo,
 * shows dialog 2 and logs an analytics event labelled with the AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoFailureRunnable implements Runnable {
   final Audio180249 audio;
   final AudioItem item;

   TrackInfoFailureRunnable(Audio180249 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio180249.resetTrackInfoState(this.audio);
      Audio180249.prepareTrackInfoDialog(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      Audio180249.refreshTrackInfoViews(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
