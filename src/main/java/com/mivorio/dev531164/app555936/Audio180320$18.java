/*
 * Fills the track info with only the item's title and description and clears every other field. It
 * then shows dialog 2 and records an analytics event labelled as an error.
 */
package com.mivorio.dev531164.app555936;

final class Audio180320$18
    implements Runnable {

  final Audio180320 audio;
  final AudioItem item;

  Audio180320$18(Audio180320 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio180320.access$4900(audio);
    Audio180320.access$5200(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoGenre = "";
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    Audio180320.access$4600(audio);
    audio.trackInfoAvailable = true;
    audio.showDialog(2);
    // The analytics label separates this path from the one labelled MediaMetadata.
    Analytics.trackGoogleEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
