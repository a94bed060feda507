/*
 * Receives the result of a track-info download for one AudioItem. It passes metadata to its
 * Audio180292 for display and keeps the error text for two error codes.
 */
package com.mivorio.dev531164.app555936;

final class Audio180292$16
        implements RemoteTrackInfoTask2.DownloadListener2
{
    final Audio180292 this$0;
    final AudioItem item;

    Audio180292$16(Audio180292 audio180292, AudioItem audioitem)
    {
        this$0 = audio180292;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackmetadata2)
    {
        this$0.showTrackInfo(item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // For codes -1 and -3, the message string is stored in lastBadHtml. Any other code is
        // ignored.
        switch(i)
        {
        case -1: 
        case -3: 
            this$0.lastBadHtml = s;
            break;
        }
    }
}
