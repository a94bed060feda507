/*
 * Listener for a RemoteTrackInfoTask2 download for one AudioItem: metadata is passed to
 * Audio180290.loadTrackInfo together with the item, and for error codes -1 and -3 the error text
 * is stored on the activity, while other codes are ignored.
 */
package com.mivorio.dev531164.app555936;

final class Audio180290$16 implements RemoteTrackInfoTask2.DownloadListener2
{
    final Audio180290 audio180290;
    final AudioItem                            item;

    Audio180290$16(final Audio180290 audio, final AudioItem item) {
        this.audio180290 = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(final TrackMetadata2 trackMetadata2) {
        Audio180290.loadTrackInfo(this.audio180290, this.item, trackMetadata2);
    }
    
    @Override
    public final void onDownloadError(final String lastBadInfoHtml, final int n) {
        switch (n) {
            case -1:
            case -3:
                this.audio180290.lastBadInfoHtml = lastBadInfoHtml;
                break;
        }
    }
}
