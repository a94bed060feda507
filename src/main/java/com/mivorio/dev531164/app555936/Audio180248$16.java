/*
 * Passes a metadata download for one audio item back to its activity: downloaded metadata is shown
 * as track info, and a response whose status is -1 or -3 is stored as the activity's lastBadHtml.
 */
package com.mivorio.dev531164.app555936;

final class Audio180248$16
  implements MetadataDownloader.DownloadListener2
{
  final Audio180248 audio;
  final AudioItem item;

  Audio180248$16(Audio180248 audio, AudioItem item)
  {
    this.audio = audio; 
    this.item = item;
  }

  @Override
  public final void onMetadataDownloaded(TrackMetadata2 p_metadata)
  {
    this.audio.showTrackInfo(this.item, p_metadata);
  }

  @Override
  public final void onResponse(String p_response, int p_status)
  {
    switch (p_status) {
    case -1:
    case -3:
      this.audio.lastBadHtml = p_response;
      break;
	default:
	    break;
    }
  }
}
