/*
 * Forwards the result of a remote track-info download to the owning Audio180354: success shows the
 * loaded metadata, and any error shows the item with empty metadata.
 */
package com.mivorio.dev531164.app555936;

final class ShoutcastInfoCallback implements RemoteTrackInfoTask2.DownloadListener2 {

    final Audio180354 owner;
    final AudioItem item;

    ShoutcastInfoCallback(Audio180354 inst, AudioItem ai) {
        owner = inst;
        item = ai;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata2 metaData) {
        owner.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the returned html in lastBadTrackHtml; any other code
        // leaves that field unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadTrackHtml = html;
                break;
        }
        // The dialog then shows the item alone.
        owner.showTrackInfo(item, TrackMetadata2.empty());
    }
}
