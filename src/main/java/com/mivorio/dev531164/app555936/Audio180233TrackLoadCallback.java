package com.mivorio.dev531164.app555936;

        /**
         * Passes loaded track info to the owner through access$2900.
         */
        final class Audio180233TrackLoadCallback
        implements RemoteTrackInfoTask2.DownloadListener2
{
    Audio180233TrackLoadCallback(Audio180233 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio180233 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackMetadata2 info) {
        Audio180233.access$2900(owner, item, info);
    }

    @Override
    public final void onError(String html, int statusCode) {
        switch (statusCode) {
            default:
                break;

            // Only status codes -3 and -1 keep the returned HTML; every other code is ignored.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
