/*
 * When metadata arrives, closes dialog 3, fills the track info fields from the item and the
 * metadata, marks the info as available, shows dialog 2 and records a "MediaMetadata" analytics
 * event.
 */
package com.mivorio.dev531164.app555936;

final class Audio180320$17
    implements MetadataListener {

  final Audio180320 audio;
  final AudioItem item;

  Audio180320$17(Audio180320 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    audio.removeDialog(3);
    Audio180320.access$4900(audio);
    audio.trackInfoTitle = item.title;
    // With null metadata, artist, album and genre become empty strings, so the dialog still shows
    // the item's title and description.
    if (metadata != null) {
      audio.trackInfoArtist = metadata.artist;
      audio.trackInfoAlbum = metadata.album;
      audio.trackInfoGenre = metadata.genre;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoGenre = "";
    }
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    Audio180320.access$4600(audio);
    audio.trackInfoAvailable = true;
    Audio180320.access$5200(audio);
    audio.showDialog(2);
    Analytics.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
