/*
 * Forwards a metadata result for one item to the owning activity, and records the HTML passed with
 * certain status codes.
 */
package com.mivorio.dev531164.app555936;

final class Audio180317$16
  implements RemoteTrackInfoTask2.DownloadListener2
{
  final Audio180317 audio;
  final AudioItem item;

  Audio180317$16(Audio180317 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataResult(TrackMetadata2 metadata)
  {
    Audio180317.access$2900(this.audio, this.item, metadata);
  }

  @Override
  public final void onStatusChanged(String html, int code)
  {
    // Only codes -1 and -3 fall through to store the HTML; any other code returns without changing
    // anything.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = html;
  }
}
