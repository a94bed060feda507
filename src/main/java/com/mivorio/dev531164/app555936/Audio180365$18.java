/*
 * Shows the track-info dialog for one item with only its title and description, with artist,
 * album, year and shoutcast blanked; the analytics label marks an AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180365$18 implements Runnable {
  final Audio180365 activity;
  final AudioItem item;
  
  Audio180365$18(Audio180365 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.dismissLastTrackInfoDialog();
    // Unlike the metadata callback, this starts the alternate-art task before any fields are
    // assigned.
    this.activity.startAltArtTask();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.setCommonTrackInfoStrings();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
