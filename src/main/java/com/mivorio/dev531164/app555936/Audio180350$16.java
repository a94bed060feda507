/*
 * Passes stream events for one audio item to Audio180350. Metadata updates call
 * showStreamTrackInfo with that item, and for error reasons -3 and -1 the returned html is stored
 * in lastBadHtml.
 */
package com.mivorio.dev531164.app555936;

final class Audio180350$16 implements StreamDownloader.DownloadListener2 {
    final Audio180350 this$0;
    final AudioItem val$item;

    Audio180350$16(Audio180350 audio180350, AudioItem audioItem) {
        this.this$0 = audio180350;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata2 trackMetadata) {
        this.this$0.showStreamTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String html, int reason) {
        // Keep the returned page for these failure codes
        switch (reason) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                break;
            // Other reason codes leave lastBadHtml unchanged.
            default:
                break;
        }
    }
}
