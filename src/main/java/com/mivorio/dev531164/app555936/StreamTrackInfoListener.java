package com.mivorio.dev531164.app555936;

        /**
         * Passes loaded track info to the owner through showTrackInfo.
         */
        final class StreamTrackInfoListener
        implements RemoteTrackInfoTask2.DownloadListener2
{
    StreamTrackInfoListener(Audio180233 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio180233 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackMetadata2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int statusCode) {
        switch (statusCode) {
            default:
                break;

            // Only status codes -3 and -1 remember the stream URL; every other code is ignored.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
        // The dialog still opens, with the item's own title and description.
        owner.showTrackInfo(item, TrackMetadata2.empty());
    }
}
