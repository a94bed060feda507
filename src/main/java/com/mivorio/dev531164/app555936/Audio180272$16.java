/*
 * Passes a track-info download result for one AudioItem to Audio180272. An error with cause -3 or
 * -1 stores its text in lastBadHtml.
 */
package com.mivorio.dev531164.app555936;

final class Audio180272$16 implements RemoteTrackInfoTask2.DownloadListener2 {
    final Audio180272 this$0;
    
    final AudioItem item;
    
    Audio180272$16(Audio180272 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        Audio180272.onTrackInfoLoaded(this.this$0, this.item, metadata);
    }
    
    @Override
    public final void onError(String error, int cause) {
        // Any other cause is ignored, and nothing is shown from here.
        switch(cause) {
        case -3:
        case -1:
            this.this$0.lastBadHtml = error;
            break;
        default:
            break;
        }
    }
}
