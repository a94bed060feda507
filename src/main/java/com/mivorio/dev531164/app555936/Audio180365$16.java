/*
 * Callback for one item's remote track-info lookup: a successful load goes to the activity's
 * gotTrackInfo, while some errors keep the text.
 */
package com.mivorio.dev531164.app555936;

final class Audio180365$16 implements RemoteTrackInfoTask.LoadCallback {
  final Audio180365 activity;
  final AudioItem item;
  
  Audio180365$16(Audio180365 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String text, int errorCode) {
    // Only codes -3 and -1 store the text in lastBadTrackInfoHtml; any other code is ignored.
    switch (errorCode) {
      default:
        return;
      case -3:
      case -1:
        this.activity.lastBadTrackInfoHtml = text;
        return;
    } 
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo) {
    this.activity.gotTrackInfo(this.item, trackInfo);
  }
}
