/*
 * Receives the outcome of a remote track info download for one item and passes it to the owning
 * Audio180357. On success the owner shows the metadata; on failure, only codes -3 and -1 store the
 * returned HTML on the owner, and any other code is ignored.
 */
package com.mivorio.dev531164.app555936;

// Media info download listener
final class TrackInfoDownloadListener implements RemoteTrackInfoTask2.DownloadListener2 {
    final Audio180357 owner;
    final AudioItem item;

    TrackInfoDownloadListener(final Audio180357 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @ Override
    public final void onTrackInfoDownloaded(final TrackMetadata2 metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @ Override
    public final void onTrackInfoFailed(final String html, final int fail) {
        // Only these failure codes keep the returned HTML
        switch (fail) {
            case -3:
            case -1:
                owner.lastBadTrackInfoHtml = html;
                break;
        }
    }
}
