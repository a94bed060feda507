/*
 * Track-info download listener bound to one activity and audio item: a successful download is
 * passed to Audio180269.showTrackInfo, and a failure stores its message in the activity's
 * lastBadTrackInfoHtml.
 */
package com.mivorio.dev531164.app555936;

final class Audio180269$16
    implements TrackInfoDownloader.DownloadListener2
{

    Audio180269$16(Audio180269 audio180269, AudioItem audioitem)
    {
        activity = audio180269;
        audioItem = audioitem;
    }

    final Audio180269 activity;
    final AudioItem audioItem;

    @Override
    public final void onDownloaded(TrackMetadata2 trackmetadata2)
    {
        Audio180269.showTrackInfo(activity, audioItem, trackmetadata2);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        // Only codes -3 and -1 reach the assignment; every other code returns early and leaves
        // lastBadTrackInfoHtml unchanged.
        switch (i) {
            default:
                return;
            case -3:
            case -1:
                break;
        }
        activity.lastBadTrackInfoHtml = s;
    }
}
