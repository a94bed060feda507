/*
 * Forwards loaded track info for one item to the activity. On error codes -1 and -3 it keeps the
 * returned HTML in lastBadHtml, and it ignores every other code.
 */
package com.mivorio.dev531164.app555936;

final class Audio180328$16 implements TrackInfoDownloader.DownloadListener2 {
    Audio180328$16(Audio180328 activity,
                   AudioItem item) {
        this.activity=activity;
        this.item=item;
    }

    final Audio180328 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(final TrackMetadata2 metaData) {
        activity.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                activity.lastBadHtml = html;
                break;
        }
    }
}
