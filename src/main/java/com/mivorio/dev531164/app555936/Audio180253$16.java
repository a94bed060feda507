/*
 * Receives metadata download results for one AudioItem: a downloaded TrackMetadata2 is handed,
 * with that item, to Audio180253.access$2900 on this$0.
 */
package com.mivorio.dev531164.app555936;

final class Audio180253$16 implements MetadataDownloader.DownloadListener2 {
    final Audio180253      this$0;
    final AudioItem item;

    Audio180253$16(Audio180253 audio180253, AudioItem audioitem) {
        this$0 = audio180253;
        item = audioitem;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 trackmetadata2) {
        Audio180253.access$2900(this$0, item, trackmetadata2);
    }

    @Override
    public final void onDownloadError(String str, int i) {
        switch(i) {
        default:
            break;

        // Only error codes -1 and -3 store the error string in lastBadHtml; all other codes are
        // ignored.
        case -1: 
        case -3: 
            this$0.lastBadHtml = str;
            break;
        }
    }
}
