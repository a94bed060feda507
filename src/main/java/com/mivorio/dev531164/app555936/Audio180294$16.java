/*
 * Download listener for one AudioItem. Loaded metadata goes to Audio180294.startTrackInfo, and
 * failures may record the returned HTML.
 */
package com.mivorio.dev531164.app555936;

final class Audio180294$16
  implements RemoteTrackInfoTask2.DownloadListener2
{
  final Audio180294 this$0;
  final AudioItem val$item;

  Audio180294$16(Audio180294 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onLoadFailed(String html, int errorCode)
  {
    // Only error codes -1 and -3 fall out of the switch and store the HTML; -2 and every other
    // code return without change.
    switch (errorCode)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata2 metadata)
  {
    this.this$0.startTrackInfo(this.val$item, metadata);
  }
}
