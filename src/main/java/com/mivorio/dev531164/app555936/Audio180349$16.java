/*
 * Download listener tied to one Audio180349 and AudioItem: it passes metadata with the item to
 * Audio180349.access$2900, and it keeps the error text in lastBadTrackInfoHtml only for codes -1
 * and -3.
 */
package com.mivorio.dev531164.app555936;

final class Audio180349$16 implements MetadataDownloader.DownloadListener2 {
Audio180349$16(Audio180349 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
}

@Override
public final void onMetadataDownloaded(TrackMetadata2 trackMetadata2) {
    Audio180349.access$2900(this.this$0, this.val$item, trackMetadata2);
}

@Override
public final void onError(String str, int i) {
    // only these error codes keep the returned text
    switch (i) {
        case -3:
        case -1:
            break;
        default:
            return;
    }
    this.this$0.lastBadTrackInfoHtml = str;
}
final Audio180349 this$0;
final AudioItem val$item;
}
