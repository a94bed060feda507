/*
 * Load callback for one AudioItem. It passes each track result to Audio180320 through access$2900,
 * and it stores the status text in trackInfoMessage only for status codes -3 and -1.
 */
package com.mivorio.dev531164.app555936;

final class Audio180320$16
    implements RemoteTrackInfoTask.LoadCallback {

  final Audio180320 audio;
  final AudioItem item;

  Audio180320$16(Audio180320 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackResult(TrackInfo trackInfo) {
    Audio180320.access$2900(audio, item, trackInfo);
  }

  @Override
  public final void onStatusChanged(String text, int status) {
    // Any status code other than -3 and -1 leaves trackInfoMessage unchanged.
    switch (status) {
      case -3:
      case -1:
        audio.trackInfoMessage = text;
        break;
      default:
        break;
    }
  }
}
