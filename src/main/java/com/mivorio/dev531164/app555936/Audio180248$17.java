/*
 * Fills the activity's track-info fields for one item from retrieved metadata and shows the
 * track-info dialog. Title and description come from the item, and artist, album and year come
 * from the metadata or are blank when it is null. Dialog 3 is removed before dialog 2 is shown,
 * and an analytics event is recorded.
 */
package com.mivorio.dev531164.app555936;

final class Audio180248$17
  implements MetadataListener
{
  final Audio180248 audio;
  final AudioItem item;

  Audio180248$17(Audio180248 audio, AudioItem item)
  {
    this.audio = audio; 
    this.item = item;
  }

  @Override
  public final void onMetadataRetrieved(TrackMetadata p_metadata)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (p_metadata != null) {
      this.audio.trackInfoArtist = p_metadata.artist;
      this.audio.trackInfoAlbum = p_metadata.album;
      this.audio.trackInfoYear = p_metadata.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.bindTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfo();
    this.audio.showDialog(2);
    AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
