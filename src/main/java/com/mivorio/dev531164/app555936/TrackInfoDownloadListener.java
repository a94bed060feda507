/*
 * Relays the results of a remote track-info download to Audio180240. Metadata goes to
 * showTrackInfo together with the item, and for status codes -3 and -1 the raw response is kept in
 * lastBadHtml.
 */
package com.mivorio.dev531164.app555936;

final class TrackInfoDownloadListener implements
        RemoteTrackInfoTask2.DownloadListener2 {
    final Audio180240 audio;
    final AudioItem item;

    TrackInfoDownloadListener(final Audio180240 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata2 metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStatus(final String response, final int sc) {
        // All other codes are ignored.
        switch (sc) {
            case -3:
            case -1:
                audio.lastBadHtml = response;
                break;
            default:
                break;
        }
    }
}
