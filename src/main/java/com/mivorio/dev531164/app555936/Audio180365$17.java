/*
 * Fills the activity's track-info fields for one item from retrieved metadata, then closes dialog
 * 3 and the previous info dialog and opens dialog 2.
 */
package com.mivorio.dev531164.app555936;

final class Audio180365$17 implements MetadataListener {
  final Audio180365 activity;
  final AudioItem item;
  
  Audio180365$17(Audio180365 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataRetrieved(TrackMetadata metadata) {
    this.activity.removeDialog(3);
    this.activity.dismissLastTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings so
    // values from an earlier track are not kept.
    if (metadata != null) {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.setCommonTrackInfoStrings();
    this.activity.showingTrackInfo = true;
    this.activity.startAltArtTask();
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
