/*
 * Download callback for one item: success passes the item and metadata to showTrackInfo, and a
 * failure with triesRemaining of -3 or -1 keeps the returned HTML in lastBadTrackInfoHtml.
 */
package com.mivorio.dev531164.app555936;

final class Audio180334$16 implements DownloadListener2 {

    final AudioItem item;
    final Audio180334 outer;

    Audio180334$16(final Audio180334 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackMetadata2 trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadFailed(final String html, final int triesRemaining)
    {
        // Any other value, including a positive retry count, changes nothing.
        switch(triesRemaining) {
            case -3:
            case -1:
                outer.lastBadTrackInfoHtml = html;

        }


    }
}
